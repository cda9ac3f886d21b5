/*
 * Carries notification display data and keeps a formatted date string beside the raw timestamp;
 * msgType starts at 3 and Lombok supplies the other accessors.
 */
package ru.ixravik.uc.uccontainer.model.dto.notification;

import lombok.Data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

@Data
public class NotificationDefaultDataDto {
    Long id;
    String dateDisplayString;
    LocalDateTime dateDisplay;
    Integer msgType = 3;
    Boolean isRead;
    String iconPath;

    /**
     * Replaces the Lombok setter so the string follows the timestamp: a time of 14:05 on the 3rd
     * of a month becomes "03.MM.yyyy 14:05"; a null timestamp leaves the previous string
     * unchanged.
     */
    public void setDateDisplay(LocalDateTime dateDisplay) {
        this.dateDisplay = dateDisplay;
        if (this.dateDisplay != null) {
            dateDisplayString = this.dateDisplay.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        }
    }

    public NotificationDefaultDataDto() {
    }

}
