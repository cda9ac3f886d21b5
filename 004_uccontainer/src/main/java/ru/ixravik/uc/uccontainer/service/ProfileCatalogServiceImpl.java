/*
 * Reads, appends and replaces the exchange catalogs stored in a user profile's services section.
 * It relies on the get and update helpers of ProfileSectionServiceSupport and uses ModelMapper to
 * turn the catalogs of an incoming Profile into PathsDto entries.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.List;

import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.PathsDto;
import ru.ixravik.uc.uccontainer.model.xml.profile.Profile;

@Service
public class ProfileCatalogServiceImpl extends ProfileSectionServiceSupport implements ProfileCatalogService {

    public ProfileCatalogServiceImpl(ProfileDBService profileDBService, DeltaSecurityService securityService,
                                     ModelMapper modelMapper) {
        super(profileDBService, securityService, modelMapper);
    }

    /**
     * Returns an empty list when the profile has no services or no catalogs, so the callers below
     * never deal with null.
     */
    private List<PathsDto> catalogs(Profile profile) {
        if (profile.getServices() == null || profile.getServices().getCatalog() == null) {
            return new ArrayList<>();
        }
        return modelMapper.map(profile.getServices().getCatalog(), new TypeToken<List<PathsDto>>() { }.getType());
    }

    @Override
    public Result getCatalogsList(String account) {
        return get(account, services -> services.getCatalog());
    }

    @Override
    public Result createCatalog(Profile profile) {
        return update(profile.getProfileName(), services -> {
            // Copies the current list before adding to it, so the list held by services is not
            // changed in place.
            List<PathsDto> list = services.getCatalog() == null ? new ArrayList<>() : new ArrayList<>(services.getCatalog());
            // Appends without checking for duplicates, so sending the same catalog twice stores it
            // twice.
            list.addAll(catalogs(profile));
            services.setCatalog(list);
        });
    }

    @Override
    public Result updateCatalogsList(Profile profile) {
        // Replaces the whole list; a profile with no catalogs clears it to empty.
        return update(profile.getProfileName(), services -> services.setCatalog(catalogs(profile)));
    }
}
