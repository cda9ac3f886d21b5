/*
 * Data holder whose two states are plain strings and whose receipts sit in three named ReceiptDto
 * fields instead of a list. Lombok's @Data supplies the accessors, equals, hashCode and toString.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class AcknowledgmentFullDto {

    private Integer rowNumber;
    private String okudNumber;
    private String oesName;
    private String oesState;
    private String taskName;

    private LocalDateTime oesDateSend;
    private LocalDateTime oesDateCreate;
    private String reportType;
    private String registrationNumber;
    private LocalDate reportDate;

    private String oesGuid;

    private String tpGuid;
    private String tpName;
    private String tpState;

    /**
     * Each of these three receipt fields stays null until it is set.
     */
    private ReceiptDto tkvit;
    private ReceiptDto ies1;
    private ReceiptDto ies2;

    private String dirNameOut;
    /**
     * This field has no counterpart in AcknowledgmentConsolidatedDto.
     */
    private String dirNameIn;
}
