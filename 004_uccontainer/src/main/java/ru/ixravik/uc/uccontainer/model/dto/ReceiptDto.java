/*
 * Lombok data holder for one receipt: @Data generates accessors, equals, hashCode and toString
 * over its ten fields, and the implicit constructor leaves them all null.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDateTime;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;

@Data
public class ReceiptDto {
    private String guidTpkg;
    private String receiptType;
    private String fileName;
    private String result;
    private LocalDateTime dateTimeRegister;
    private String guid;
    private String dirNameIn;
    private String guidMsg;
    /**
     * Boxed, so an absent status code stays null rather than 0.
     */
    private Integer repStatusCode;
    /** Состояние исходящей упаковки, в которое ее переводит квитанция. */
    private TpkgOutStateEnum tpkgOutStateEnum;



}
