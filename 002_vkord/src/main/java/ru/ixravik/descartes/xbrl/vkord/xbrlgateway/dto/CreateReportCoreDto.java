/*
 * Report-creation payload naming an entry point, units, a context period and parameters.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

import lombok.Data;

@Data
public class CreateReportCoreDto {
    /**
     * Pins this JSON key to the exact spelling EntryPoint.
     */
    @JsonProperty("EntryPoint")
    String EntryPoint;
    /**
     * Starts empty, so an unfilled instance sends an empty map, not null.
     */
    HashMap<String, String> Units = new HashMap<String, String>();
    CreateReportDatesDto ContextPeriod;
    HashMap<String, String> Parameters = new HashMap<String, String>();
}
