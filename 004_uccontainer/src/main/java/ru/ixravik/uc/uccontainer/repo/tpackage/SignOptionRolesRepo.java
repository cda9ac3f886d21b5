/*
 * Spring Data repository for SignOptionRoles rows keyed by Long id.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOptionRoles;

@Repository
public interface SignOptionRolesRepo extends CrudRepository<SignOptionRoles, Long> {

    /**
     * Derived query that returns the rows of one SignOption ordered by id ascending, or an empty
     * list when there are none.
     */
    List<SignOptionRoles> findBySignOptionOrderById(SignOption signOption);

}
