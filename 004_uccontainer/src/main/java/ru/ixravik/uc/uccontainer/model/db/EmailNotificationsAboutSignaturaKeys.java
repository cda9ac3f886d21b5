/*
 * Lombok data holder pairing a notifications on/off flag with a single string of email addresses.
 */
package ru.ixravik.uc.uccontainer.model.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class EmailNotificationsAboutSignaturaKeys {
    private boolean notificationsOn;
    private String emailAddresses;
}
