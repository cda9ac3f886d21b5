/*
 * Builds the download address of a zipped BIK archive, placing the date as eight digits (year,
 * month, day) after the shared host prefix.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class BIKRefDto {

    public static String getLink(LocalDate localDate) {
        return String.format("%s/vfs/mcirabis/BIKNew/%sED01OSBR.zip", DailyRefs.CBR_LINK, localDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
    }

}
