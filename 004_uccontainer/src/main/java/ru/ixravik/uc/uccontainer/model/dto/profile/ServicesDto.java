/*
 * Groups nested profile objects and lists into one Lombok data object. Its equals and hashCode
 * defer to each nested object's and each list's own equality.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServicesDto {
    private CabinetDto cabinet;
    private List<PathsDto> catalog;
    private NotificationDto notification;
    private List<CryptoproPrivateCertDto> cryptoproCertList;
    private MailDto mail;
    private PackageSettingsDto packageSettings;
}
