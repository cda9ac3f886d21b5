package ru.ixravik.uc.uccontainer.model.xml.receipt;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/** Сообщение протокола контроля; содержимое не разбирается. */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class ControlMessage {
}
