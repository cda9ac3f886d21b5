package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString, and only the no-argument constructor
 * exists.
 */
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
    private Integer repStatusCode;



}
