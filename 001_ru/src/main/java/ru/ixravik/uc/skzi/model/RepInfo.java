/*
 * Lombok data holder for report metadata strings and a list of attachments.
 */
package ru.ixravik.uc.skzi.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RepInfo {
    private String fileName;
    private String vidOrg;
    private String kodOrg;
    private String kodEs;
    private String kodForm;
    /**
     * Null after the no-args constructor unless a list is set.
     */
    private List<RepAttachment> attachment;
}
