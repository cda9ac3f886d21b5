/*
 * Builds a display status for an outgoing package, either from a receipt or from a bare state.
 * Every constructor derives the status text from the state's name and the icon from
 * decodeIconStatus, so a null state throws a NullPointerException during construction. Fields that
 * a constructor does not set stay null or false until the Lombok setters fill them.
 */
package ru.ixravik.uc.uccontainer.model.dto.tpkg;

import java.time.LocalDateTime;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.ReceiptDto;
import ru.ixravik.uc.uccontainer.model.dto.report.IconStatusEnum;

@Data
public class TpkgOutStatusDto {
    private TpkgOutStateEnum tpkgOutStateEnum;
    private String statusText;
    private String receiptType;
    private LocalDateTime dateTimeRegister;
    private ReceiptDto receiptDto;
    private IconStatusEnum iconStatusEnum;
    private boolean stageCompleted;
    private ReceiptTypeEnum receiptTypeEnum;

    /**
     * Copies the state, receipt type string and registration time from the receipt, and always
     * marks the stage completed. A null receipt, or a receipt with no state, throws.
     */
    public TpkgOutStatusDto(ReceiptDto receiptDto) {
        this.receiptDto = receiptDto;
        this.tpkgOutStateEnum = receiptDto.getTpkgOutStateEnum();
        this.statusText = tpkgOutStateEnum.getName();
        this.receiptType = this.receiptDto.getReceiptType();
        this.dateTimeRegister = this.receiptDto.getDateTimeRegister();
        this.iconStatusEnum = decodeIconStatus(tpkgOutStateEnum);
        this.stageCompleted = true;
    }

    /**
     * Leaves all receipt fields null, the same result as the two-argument constructor called with
     * true.
     */
    public TpkgOutStatusDto(TpkgOutStateEnum tpkgOutStateEnum) {
        this.tpkgOutStateEnum = tpkgOutStateEnum;
        this.statusText = this.tpkgOutStateEnum.getName();
        this.iconStatusEnum = decodeIconStatus(tpkgOutStateEnum);
        this.stageCompleted = true;
    }

    public TpkgOutStatusDto(TpkgOutStateEnum tpkgOutStateEnum, boolean stageCompleted) {
        this.tpkgOutStateEnum = tpkgOutStateEnum;
        this.statusText = tpkgOutStateEnum.getName();
        this.iconStatusEnum = decodeIconStatus(tpkgOutStateEnum);
        this.stageCompleted = stageCompleted;
    }

    /**
     * This is the only constructor that sets receiptTypeEnum; the string receiptType stays null
     * here.
     */
    public TpkgOutStatusDto(TpkgOutStateEnum tpkgOutStateEnum, ReceiptTypeEnum receiptTypeEnum, boolean stageCompleted) {
        this.tpkgOutStateEnum = tpkgOutStateEnum;
        this.statusText = tpkgOutStateEnum.getName();
        this.iconStatusEnum = decodeIconStatus(tpkgOutStateEnum);
        this.receiptTypeEnum = receiptTypeEnum;
        this.stageCompleted = stageCompleted;
    }

    static IconStatusEnum decodeIconStatus(TpkgOutStateEnum tpkgOutStateEnum) {

        // Active and positive states map to SUCCESS, and the NOT_ and error states map to ERROR.
        switch (tpkgOutStateEnum) {
            case FORMING:
            case FORMED:
            case SENDED:
            case RECEVED:
            case NEED_SIGN:
            case NEED_ENCRYPT:
            case LOADED:
            case PROCESSING:
            case REGISTERED:
            case SUCCESS:
                return IconStatusEnum.SUCCESS;
            case NOT_RECEVED:
            case NOT_LOADED:
            case NOT_PROCESSING:
            case NOT_REGISTERED:
            case FORMING_ERROR:
            case ERROR:
                return IconStatusEnum.ERROR;
            // Any other constant gets UNKNOWN. NEED_SIGN still counts as SUCCESS even though
            // signing is pending.
            default:
                return IconStatusEnum.UNKNOWN;
        }
    }
}
