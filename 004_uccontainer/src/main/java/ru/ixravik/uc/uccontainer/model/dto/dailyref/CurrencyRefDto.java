/*
 * Unmarshals the daily currency-rate reply through JAXB field access and builds the request
 * address for a given day.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Ежедневные курсы валют (ответ сервиса XML_daily.asp, корень ValCurs); нужна только дата курсов.
 */
@Data
@XmlRootElement(name = "ValCurs")
@XmlAccessorType(XmlAccessType.FIELD)
public class CurrencyRefDto {

    /**
     * Only this root attribute is mapped, so JAXB skips the rate records and just the date text
     * survives.
     */
    @XmlAttribute(name = "Date")
    private String date;

    /**
     * Formats the day with two-digit day and month and a four-digit year, separated by slashes; a
     * null localDate throws NullPointerException.
     */
    public static String getLink(LocalDate localDate) {
        return String.format("%s/scripts/XML_daily.asp?date_req=%s", DailyRefs.CBR_LINK,
                localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    }
}
