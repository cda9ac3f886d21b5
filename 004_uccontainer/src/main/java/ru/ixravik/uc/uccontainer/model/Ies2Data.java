/*
 * String-only record for a message's guids, creation date, result and result code.
 */
package ru.ixravik.uc.uccontainer.model;

import lombok.Data;

@Data
public class Ies2Data {
    private String guid;
    private String guidMsg;
    private String dateCreate;
    private String result;
    private String codeResult;
}
