/*
 * Holds a reporting period end as text, either formatted from a date or passed in directly.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class UploadFileParameters{

    String refPeriodEnd;

    public UploadFileParameters(Date reportDate) {
        // Formats as year, month and day joined by hyphens, in the JVM's default time zone.
        this.refPeriodEnd = new SimpleDateFormat("yyyy-MM-dd").format(reportDate);
    }
}
