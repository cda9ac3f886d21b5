/*
 * Carries one agreement's uid and its integer state id; Lombok supplies accessors and both
 * constructors.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShellRepAgreementDto {
    private String uid;
    private Integer repAgreementStateId;
}
