/*
 * Holds one validation message, its type and text, as read by Jackson with unknown keys ignored;
 * Lombok supplies accessors and equality.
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
public class ReportValidationMessagesDto {
        String messageType;
        String taxonomyMessageString;
    }
