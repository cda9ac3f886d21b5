/*
 * Mutable record describing one report file and its attachments, with Lombok generating accessors
 * plus empty and all-fields constructors.
 */
package ru.ixravik.uc.uccontainer.model.tk;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class OesInfo {
    private String fileName;
    private String kodEs;
    private String kodForm;
    private String oesGuid;
    private String okud;
    private String reportType;
    private String oesType;
    private LocalDate reportDate;
    private LocalDateTime dateTimeCreate;
    private String vidOrg;
    private String kodOrg;
    private List<OesAttachment> attachments;
    private String BIC;
    private Long reportId;
}
