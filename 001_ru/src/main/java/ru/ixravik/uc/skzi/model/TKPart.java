/*
 * Lombok data holder for one numbered part of a file: names, size, oesGuid and RepInfo.
 */
package ru.ixravik.uc.skzi.model;

import lombok.Data;

@Data
public class TKPart {
    private String fileName;
    private String partFileName;
    private long fileSize;
    private int partNum;
    private String oesGuid;
    private RepInfo repInfo;
}
