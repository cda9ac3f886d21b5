/*
 * Built through Lombok's builder, and it has no public no-args constructor.
 */
package ru.ixravik.uc.skzi.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SignStatustDto {
    private String certKeyId;
    private String certSubject;
    private int status;
    private int time;
}
