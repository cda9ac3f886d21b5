/*
 * Contract for profile work that spans several tables: deleting a profile or its catalog settings
 * with their dependent rows, replacing a profile's certificates and their files, and looking up
 * users' names, emails and notifications.
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CryptoproPrivateCertDto;

public interface ProfileDBProcessor {
    void deleteProfile(DeltaProfiles profile);

    void deleteCatalogSettings(DeltaProfiles profile);

    /**
     * In the implementation, certificates of dstProfile that are missing from the list are
     * deleted, so the list is the full new set, not an addition.
     */
    void saveCryptoproCertificateList(List<CryptoproPrivateCertDto> certificateList, DeltaProfiles dstProfile);

    void deleteDrafts(DeltaProfiles srcProfile);

    List<UserFioActiveProfileDto> getUsersFioActiveProfileDto();

    Optional<UserFioActiveProfileDto> getUserFioActiveProfileDto(Long userId);

    Map<Long, UserFioActiveProfileDto> getMapUsersFioActiveProfileDto();

    List<Object[]> getUserNotificationList(Long userId);

    String getFioActiveProfile(Long userId);

    String getFioByProfile(DeltaProfiles profile);

    Optional<String> getEmailByProfile(DeltaProfiles profile);
}
