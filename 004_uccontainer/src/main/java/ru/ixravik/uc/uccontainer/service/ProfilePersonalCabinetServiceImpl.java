/*
 * Reads and replaces the cabinet section of the current user's profile through the get and update
 * steps of ProfileSectionServiceSupport. On update, the incoming XML cabinet block is mapped to
 * CabinetDto before it is saved.
 */
package ru.ixravik.uc.uccontainer.service;

import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetDto;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

@Service
public class ProfilePersonalCabinetServiceImpl extends ProfileSectionServiceSupport implements ProfilePersonalCabinetService {

    public ProfilePersonalCabinetServiceImpl(ProfileDBService profileDBService, DeltaSecurityService securityService,
                                             ModelMapper modelMapper) {
        super(profileDBService, securityService, modelMapper);
    }

    @Override
    public Result getPersonalCabinet(String account) {
        return get(account, services -> services.getCabinet());
    }

    @Override
    public Result updatePersonalCabinet(Profile profile) {
        // With no services or no cabinet block in the request, the saved cabinet becomes null, so
        // the section is cleared rather than kept.
        CabinetDto cabinet = profile.getServices() == null || profile.getServices().getCabinet() == null ? null
                : modelMapper.map(profile.getServices().getCabinet(), CabinetDto.class);
        return update(profile.getProfileName(), services -> services.setCabinet(cabinet));
    }
}
