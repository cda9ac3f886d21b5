/*
 * Holds a subject, a body text and a recipient list; Lombok generates accessors and the
 * no-argument and all-fields constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.notification;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * DTO для отправки сообщений на email
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MailNoticeDto {
    String subj;
    String text;
    List<String> addressList;
}
