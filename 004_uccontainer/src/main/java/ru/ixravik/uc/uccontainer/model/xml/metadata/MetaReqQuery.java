package ru.ixravik.uc.uccontainer.model.xml.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/** Элемент описания метаданных; содержимое не разбирается. */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class MetaReqQuery {
}
