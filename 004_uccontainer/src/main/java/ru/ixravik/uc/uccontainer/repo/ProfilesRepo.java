/*
 * Contract for ProfileInfo records: lookup by name, insert, update, and a boolean hasAccess check.
 */
package ru.ixravik.uc.uccontainer.repo;

import ru.ixravik.uc.uccontainer.model.db.ProfileInfo;

public interface ProfilesRepo {

    ProfileInfo findByName(String string);
    void insert(ProfileInfo profileInfo);
    void update(ProfileInfo profileInfo);
    boolean hasAccess();

}
