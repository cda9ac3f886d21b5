package ru.ixravik.uc.uccontainer.model.xml.profile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.dto.profile.MailerDto;

/**
 * Рассылка уведомлений по почте. Группы событий те же, что в {@link MailerDto}, и копируются
 * из нее по именам полей.
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class Mailer {

    @XmlElement(name = "enabled")
    private Boolean isEnabled = true;

    @XmlElement(name = "doc")
    private MailerDto.DocNoticeDto doc = new MailerDto.DocNoticeDto();

    @XmlElement(name = "ta")
    private MailerDto.ArchiveNoticeTADto ta = new MailerDto.ArchiveNoticeTADto();

    @XmlElement(name = "ta-foiv")
    private MailerDto.ArchiveNoticeFoivDto taFoiv = new MailerDto.ArchiveNoticeFoivDto();
}
