/*
 * A message of text and an ISO date string that orders itself by that date; unknown JSON
 * properties are ignored during deserialization.
 */
package ru.ixravik.uc.uccontainer.model.dto.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class PersonalCabinetServiceMessageDto implements Comparable<PersonalCabinetServiceMessageDto> {

    public String Text;
    public String Date;

    @Override
    public int compareTo(PersonalCabinetServiceMessageDto o) {
        try {
            // The first parse of each side may throw, which sends control to the catch block;
            // equal timestamps fall through to 0.
            if (LocalDateTime.parse(Date, DateTimeFormatter.ISO_DATE_TIME).isAfter(LocalDateTime.parse(o.Date, DateTimeFormatter.ISO_DATE_TIME)))
                return 1;
            else if (LocalDateTime.parse(Date, DateTimeFormatter.ISO_DATE_TIME).isBefore(LocalDateTime.parse(o.Date, DateTimeFormatter.ISO_DATE_TIME)))
                return -1;
            else return 0;
        } catch (Exception e) {
            // A null or unparsable Date sorts before a parsable one.
            LocalDateTime a = parseOrNull(Date);
            // Both values are parsed again, so a side that fails becomes null.
            LocalDateTime b = parseOrNull(o.Date);
            if (a == null && b == null) return 0;
            // If only this Date is null or unparsable, the result is -1; if only the other one is,
            // the result is 1.
            return a == null ? -1 : 1;
        }
    }

    /**
     * Turns any parse failure, including a null input, into null instead of an exception.
     */
    private static LocalDateTime parseOrNull(String s) {
        try {
            return LocalDateTime.parse(s, DateTimeFormatter.ISO_DATE_TIME);
        } catch (Exception e) {
            return null;
        }
    }
}
