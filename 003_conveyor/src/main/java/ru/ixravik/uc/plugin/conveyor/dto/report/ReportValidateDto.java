/*
 * Holds one report validation result read by Jackson, skipping unknown JSON keys; Lombok generates
 * accessors, a no-arg constructor and field-based equality.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@NoArgsConstructor
@EqualsAndHashCode
public class ReportValidateDto {
        List<ReportValidationVariablesDto> variables;
        String id;
        String test;
        /**
         * Keeps the JSON key isSatisfied, since Lombok's isSatisfied() getter alone would map the
         * field to satisfied.
         */
        @JsonProperty("isSatisfied")
        boolean isSatisfied;
        ReportValidationMessagesDto[] messages;
        String taxonomySeverityId;
        String taxonomySeverityTitle;
        String extendedMessage;
    }
