/*
 * Normalises a UTC timestamp taken from JSON into the form yyyy-MM-dd'T'HH:mm:ss'Z', dropping
 * fractions of a second. It implements JsonStringBuilder.DoIt so it can be plugged into that
 * builder.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.ixravik.uc.uccontainer.utils.JsonStringBuilder;

public class LkDateTime implements JsonStringBuilder.DoIt {

    //2024-04-03T05:13:26.898Z
    private final SimpleDateFormat inDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"); //2024-02-05T12:00:00+0000
    private final SimpleDateFormat outDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //2024-02-05T12:00:00Z

    {
        // вывод в UTC, чтобы суффикс 'Z' соответствовал времени
        outDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public String execute(String jsonValue) throws ParseException {
        //убрать доли секунды из строки "2024-03-12T00:52:00.000Z"
        String mask = ".";
        // Everything from the first "." on, the "Z" included, is cut. Without a fraction a
        // trailing "Z" is stripped instead, so both "…00.000Z" and "…00Z" reach the parser as
        // "2024-03-12T00:52:00".
        int iEnd = jsonValue.indexOf(mask);
        if (iEnd > 0) {
            jsonValue = jsonValue.substring(0, iEnd);//2024-03-12T00:52:00
        } else if (jsonValue.endsWith("Z")) {
            jsonValue = jsonValue.substring(0, jsonValue.length() - 1);//2024-03-12T00:52:00
        }
        // The explicit "+0000" fixes the offset, so parsing does not depend on the JVM default
        // zone.
        Date newDate = inDateTimeFormat.parse(jsonValue + "+0000");//2024-03-12T00:52:00+0000
        return outDateTimeFormat.format(newDate);//2024-03-12T00:52:00Z
    }
}
