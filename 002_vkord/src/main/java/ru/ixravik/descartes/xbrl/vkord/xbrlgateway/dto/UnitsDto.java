package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * dto-класс для получения сведений о единицах измерения
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UnitsDto {

	/**
	 * набор единиц измерения
	 */
	private Map<String, String> units = new HashMap<String, String>();
}
