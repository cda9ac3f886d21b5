/*
 * Unmarshals the precious-metal price reply through JAXB field access, keeping the period bounds
 * as text and each price record as an item, and builds the request address for one day.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Учетные цены драгоценных металлов за день (ответ сервиса xml_metall.asp, корень Metall).
 */
@Data
@XmlRootElement(name = "Metall")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreciousMetalRefDto {

    @XmlAttribute(name = "FromDate")
    private String fromDate;

    @XmlAttribute(name = "ToDate")
    private String toDate;

    /**
     * Declared as List<Object>, but the type attribute makes JAXB create MetalRefItemDto for each
     * Record, so callers cast each item.
     */
    @XmlElement(name = "Record", type = MetalRefItemDto.class)
    private List<Object> items;

    /**
     * The same formatted day goes into both date_req1 and date_req2, so the requested range is
     * exactly that one day.
     */
    public static String getLink(LocalDate localDate) {
        String date = localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        return String.format("%s/scripts/xml_metall.asp?date_req1=%s&date_req2=%s", DailyRefs.CBR_LINK, date, date);
    }
}
