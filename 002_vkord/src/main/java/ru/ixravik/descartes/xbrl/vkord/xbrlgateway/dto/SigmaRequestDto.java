/*
 * Holds request fields, with Lombok accessors and both a no-argument and an all-argument
 * constructor.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SigmaRequestDto {
	
	private String taxnomyVersion;
	/**
	 * Empty rather than null after the no-argument constructor, as are both duration fields.
	 */
	private String entrypoint = "";
	private String durationStart = "";
	private String durationEnd = "";
	private String roleName;
	private String xbrfileName;
	private String fileUrl;

}
