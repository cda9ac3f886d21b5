/*
 * Builds the download address of a zipped KGR archive, inserting the date as six digits (two-digit
 * year, month, day) after the shared host.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class KGRKORefDto {

    public static String getLink(LocalDate localDate) {
        return String.format("%s/vfs/kgrfilles/KGR_%s.zip", DailyRefs.CBR_LINK, localDate.format(DateTimeFormatter.ofPattern("yyMMdd")));
    }

}
