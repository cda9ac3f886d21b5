/*
 * Reads and replaces the mail section of the current user's profile through the shared get and
 * update steps of ProfileSectionServiceSupport. On update, the incoming XML mail block is mapped
 * to MailDto before it is stored.
 */
package ru.ixravik.uc.uccontainer.service;

import org.modelmapper.ModelMapper;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.MailDto;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

@Service
public class ProfileEmailServiceServiceImpl extends ProfileSectionServiceSupport implements ProfileEmailServiceService {

    public ProfileEmailServiceServiceImpl(ProfileDBService profileDBService, DeltaSecurityService securityService,
                                          ModelMapper modelMapper) {
        super(profileDBService, securityService, modelMapper);
    }

    @Override
    public Result getEmailServices(String account) {
        return get(account, services -> services.getMail());
    }

    @Override
    public Result updateEmailServices(Profile profile) {
        // If the incoming profile has no services or no mail block, null is stored, which clears
        // the mail section instead of leaving the old one in place.
        MailDto mail = profile.getServices() == null || profile.getServices().getMail() == null ? null
                : modelMapper.map(profile.getServices().getMail(), MailDto.class);
        return update(profile.getProfileName(), services -> services.setMail(mail));
    }
}
