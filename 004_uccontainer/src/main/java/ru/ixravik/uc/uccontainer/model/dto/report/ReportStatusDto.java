/*
 * Builds a display view of one report status: the status enum, its name text, an icon category
 * and, when built from a receipt, that receipt's type and registration time. Every constructor
 * derives the icon through decodeIconStatus, so the icon always agrees with the enum. The receipt
 * constructor finds the enum from the receipt's status code. The other two take the enum directly
 * and leave the receipt fields null.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

import java.time.LocalDateTime;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.dto.ReceiptDto;

@Data

public class ReportStatusDto {
    private RepStatusEnum repStatusEnum;
    private String repStatusText;
    private String receiptType;
    private LocalDateTime dateTimeRegister;
    private ReceiptDto receiptDto;
    private IconStatusEnum iconStatusEnum;
    private boolean stageCompleted;

    public ReportStatusDto(ReceiptDto receiptDto) {
        this.receiptDto = receiptDto;
        // If this lookup gives null, the assert fails only when JVM assertions are enabled;
        // otherwise getName on the next line throws a NullPointerException.
        this.repStatusEnum = RepStatusEnum.getByCode(receiptDto.getRepStatusCode());
        assert repStatusEnum != null;
        this.repStatusText = repStatusEnum.getName();
        this.receiptType = this.receiptDto.getReceiptType();
        this.dateTimeRegister = this.receiptDto.getDateTimeRegister();

        this.iconStatusEnum = decodeIconStatus(repStatusEnum);
        // This constructor and the enum-only one always mark the stage completed; only the
        // two-argument constructor can set it to false.
        this.stageCompleted = true;
    }

    public ReportStatusDto(RepStatusEnum repStatusEnum) {
        this.repStatusEnum = repStatusEnum;
        this.repStatusText = repStatusEnum.getName();
        this.iconStatusEnum = decodeIconStatus(repStatusEnum);
        this.stageCompleted = true;
    }

    /**
     * Lets a caller show a status whose stage is not yet done while still deriving its text and
     * icon.
     */
    public ReportStatusDto(RepStatusEnum repStatusEnum, boolean stageCompleted) {
        this.repStatusEnum = repStatusEnum;
        this.repStatusText = repStatusEnum.getName();
        this.iconStatusEnum = decodeIconStatus(repStatusEnum);
        this.stageCompleted = stageCompleted;
    }

    /**
     * Each listed constant maps to one icon, for example OES_ACCEPTED_W_WARNINGS gives WARNING and
     * TK_NOT_RECEIVED gives ERROR; any constant not listed falls to UNKNOWN, and a null argument
     * makes the switch throw a NullPointerException.
     */
    static IconStatusEnum decodeIconStatus(RepStatusEnum repStatusEnum) {
        switch (repStatusEnum) {
            case CREATED:
            case EDITED:
            case CONTROLLED:
            case FORMED:
            case PACKED:
            case SENDED:
            case TALK_LOADED:
            case TALK_RECEIVED:
            case TALK_REGISTERED:
            case TK_RECEIVED:
            case OES_RECEIVED:
            case OES_ACCEPTED:
            case RESERVE_ORDINAL_6:
            case RESERVE_ORDINAL_7:
                return IconStatusEnum.SUCCESS;
            case DELETED:
            case OES_ACCEPTED_W_WARNINGS:
                return IconStatusEnum.WARNING;
            case TALK_NOT_LOADED:
            case TALK_NOT_RECEIVED:
            case TALK_NOT_REGISTERED:
            case TK_NOT_RECEIVED:
            case OES_NOT_RECEIVED:
            case OES_NOT_ACCEPTED:
                return IconStatusEnum.ERROR;
            default:
                return IconStatusEnum.UNKNOWN;
        }
    }
}
