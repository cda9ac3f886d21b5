/*
 * Stores FileWarehouse entries per profile under a string code, where code prefixes group entries
 * like folders. Every query is scoped by the profile. removePrefix renames in place: prefix "tmp/"
 * on "tmp/a.txt" gives SUBSTRING(code, 5, 9 - 4) = "a.txt".
 */
package ru.ixravik.uc.uccontainer.repo.profiledb;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.profiledb.FileWarehouse;

@Repository
public interface FileWarehouseRepository extends CrudRepository<FileWarehouse, Long> {
    /**
     * Removes in one bulk statement every entry of the profile whose code starts with prefix.
     * Loaded FileWarehouse objects are not updated.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.code like concat(:prefix, '%')")
    void deleteByPrefix(
            @Param("profile") DeltaProfiles profile,
            @Param("prefix") String prefix
    );

    @Transactional
    @Modifying
    @Query("DELETE FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.code = :code")
    void deleteByCode(
            @Param("profile") DeltaProfiles profile,
            @Param("code") String code
    );

    // SUBSTRING is 1-based: the remainder starts right after the prefix
    @Transactional
    @Modifying
    @Query("UPDATE FileWarehouse fw SET fw.code = SUBSTRING(fw.code, LENGTH(:prefix) + 1, LENGTH(fw.code) - LENGTH(:prefix)) WHERE fw.deltaProfile = :profile and fw.code like concat(:prefix, '%')")
    void removePrefix(
            @Param("profile") DeltaProfiles profile,
            @Param("prefix") String prefix
    );

    /**
     * Matches an exact code within the profile. If the code occurs twice for the profile, Spring
     * Data throws rather than returning one.
     */
    @Transactional(readOnly = true)
    @Query("SELECT fw FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.code = :code")
    Optional<FileWarehouse> findByCode(
            @Param("profile") DeltaProfiles profile,
            @Param("code") String code
    );


    /**
     * Only id and name are selected, so the stored file content is not loaded.
     */
    @Transactional(readOnly = true)
    @Query("SELECT fw.id, fw.name FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.code = :code")
    Optional<List> findAttributesByCode(
            @Param("profile") DeltaProfiles profile,
            @Param("code") String code
    );

    /**
     * Each element holds id, code and name, in that order, for every code starting with prefix.
     */
    @Transactional(readOnly = true)
    @Query("SELECT fw.id, fw.code, fw.name FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.code like concat(:prefix, '%')")
    List<List> findAttributesByPrefix(
            @Param("profile") DeltaProfiles profile,
            @Param("prefix") String prefix
    );
    @Transactional(readOnly = true)
    @Query("SELECT fw FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.code like concat(:prefix, '%')")
    List<FileWarehouse> findByPrefix(
            @Param("profile") DeltaProfiles profile,
            @Param("prefix") String prefix
    );

    /**
     * Because the profile is part of the condition, an id owned by another profile deletes
     * nothing.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.id = :id")
    void deleteByProfileAndId(
            @Param("profile") DeltaProfiles profile,
            @Param("id") Long id
    );

    /**
     * Overloads CrudRepository.findById with a profile argument. The order is id then profile, the
     * reverse of the other methods. It is empty when the id belongs to another profile.
     */
    @Transactional(readOnly = true)
    @Query("SELECT fw FROM FileWarehouse fw WHERE fw.deltaProfile = :profile and fw.id = :id")
    Optional<FileWarehouse> findById(
            @Param("id") Long id,
            @Param("profile") DeltaProfiles profile
    );
}
