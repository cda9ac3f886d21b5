/*
 * Wraps an UploadFileParameters built from a report date and kept in a package-private field.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import java.util.Date;

public class UploadFileGatewayParameters {

    UploadFileParameters parameters;

    public UploadFileGatewayParameters(Date reportDate) {
        parameters = new UploadFileParameters(reportDate);
    }

}
