package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * dto-класс для получения параметров
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParametersDto {

	/**
	 * набор ключ-значение  параметров
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	
	
}
