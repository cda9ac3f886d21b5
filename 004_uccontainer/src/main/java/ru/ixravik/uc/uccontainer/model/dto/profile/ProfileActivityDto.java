/*
 * Carries a profile name and its active flag, with boolean accessors isActive/setActive, so the
 * flag is exposed as the property "active".
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.Data;

@Data
public class ProfileActivityDto {
    private String profileName;
    private boolean isActive;

    public String getProfileName() {
        return profileName;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setProfileName(final String profileName) {
        this.profileName = profileName;
    }

    public void setActive(final boolean isActive) {
        this.isActive = isActive;
    }
}
