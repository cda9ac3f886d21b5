/*
 * Spring Data repository for ShellFunc that adds a lookup by exact name, returning an empty
 * Optional when no function has that name.
 */
package ru.ixravik.uc.uccontainer.repo.security;

import java.util.Optional;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.security.ShellFunc;

@Repository
public interface ShellFunctionRepository extends CrudRepository<ShellFunc, Long> {

    @Transactional
    @Query("SELECT sh FROM ShellFunc sh WHERE sh.name = :name")
    Optional<ShellFunc> findByName(@Param("name") String name);
}
