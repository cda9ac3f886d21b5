/*
 * String-only record for a message's guids, creation date, okud, result and result code.
 */
package ru.ixravik.uc.uccontainer.model;

import lombok.Data;

@Data
public class Ies1Data {
    private String guid;
    private String guidMsg;
    private String dateCreate;
    private String okud;
    private String result;
    private String codeResult;
}
