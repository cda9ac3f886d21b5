/*
 * Holds a validation context read by Jackson: a context reference name, two dates kept as strings
 * and untyped axis entries, with unknown keys ignored.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@EqualsAndHashCode
public class ReportValidationContextDto {
        String contextRefName;
        String firstDate;
        String secondDate;
        Object[] contextAxis;
    }
