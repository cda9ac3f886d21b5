/*
 * Holds a profile's notice settings: an on/off switch, a time as text, topics and mailer settings.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationDto {
    private Boolean enable;
    private String time;
    private List<TopicDto> topics;
    private MailerDto mailer;
}
