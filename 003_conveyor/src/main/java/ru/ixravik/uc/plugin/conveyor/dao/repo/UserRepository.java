/*
 * Spring Data repository for UserDto rows, checked by uid.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.UserDto;

@Repository
public interface UserRepository extends JpaRepository<UserDto, Long> {
    /**
     * True when at least one row has the uid.
     */
    boolean existsByUid(String uid);
}
