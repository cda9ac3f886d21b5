/*
 * Lombok data holder pairing a certificate key id and subject with an integer time value.
 */
package ru.ixravik.uc.skzi.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CheckFileCa {
    String certKeyId;
    String certSubject;
    int time;
}
