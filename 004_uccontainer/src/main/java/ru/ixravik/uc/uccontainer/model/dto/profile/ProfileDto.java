/*
 * Roots a loaded profile: name, path, shell and service settings, extension settings, description
 * and organization data.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProfileDto {
    private String profileName;
    private String path;
    private ShellDto shell;
    private ServicesDto services;
    /**
     * Entries may be subclasses such as PluginDto or PluginSKZIDto, so callers check the runtime
     * type before reading extension-specific fields.
     */
    private List<PluginDtoBase> plugins;
    private String description;
    private OrganizationXmlDto organization;
}
