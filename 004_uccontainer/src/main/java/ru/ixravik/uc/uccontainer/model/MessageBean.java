package ru.ixravik.uc.uccontainer.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Письмо из почтового ящика: номер, тема, отправитель, получатели, дата отправки, текст и имена сохраненных вложений.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageBean {
    private int msgId;
    private String subject;
    private String from;
    private String to;
    private String copy;
    private String dateSent;
    private String content;
    private boolean seen;
    private List<String> attachments;
}
