/*
 * Context period holder; it has no no-args constructor, so its three strings are set in
 * declaration order.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CreateReportDatesDto {
    String Instant;
    String DurationStart;
    String DureationEnd;
}
