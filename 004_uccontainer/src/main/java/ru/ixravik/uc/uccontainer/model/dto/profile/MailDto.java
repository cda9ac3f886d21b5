/*
 * Wraps a list of Mailbox entries. The list starts as null, not as an empty list.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MailDto {
    private List<Mailbox> mailbox = null;
}
