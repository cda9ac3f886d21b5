/*
 * Reads and deletes KeyValue rows addressed by a string key, optionally scoped by foreignId,
 * passed as profile, and linked into a parent-child tree through parentId. Keys match exactly,
 * through an IN list, or by prefix with LIKE concat(prefix, '%'), and every select orders by num.
 * Each delete is a @Modifying bulk statement, so KeyValue entities already loaded in the
 * persistence context are not updated by it. The two native inserts add a bare key row only when
 * no such row exists yet.
 */
package ru.ixravik.uc.plugin.conveyor.dao.repo;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;

@Repository
public interface KeyValueRepo extends CrudRepository<KeyValue, Long> {
    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key = :key")
    void deleteByKey(@Param("key") String key);

    /**
     * The varargs array becomes the IN list, so every row whose key is one of the given values is
     * removed.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key in :keys")
    void deleteByKeys(@Param("keys") String... keys);

    /**
     * The profile-scoped overload also requires foreignId to equal profile, so the same key under
     * other profiles stays.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key = :key and kv.foreignId = :profile")
    void deleteByKey(@Param("profile") Long profile, @Param("key") String key);

    /**
     * The prefix is not escaped, so '%' or '_' inside it act as wildcards; prefix "a." removes
     * "a.x" and "a.y.z".
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key like concat(:prefix, '%')")
    void deleteByKeyPrefix(@Param("prefix") String prefix);

    /**
     * Removes only direct children of the given parent id; rows below those children are left.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.parentId = :parent")
    void deleteChilds(@Param("parent") Long parent);

    /**
     * One statement removes every row with the key and the direct children of all such rows;
     * grandchildren remain.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.parentId in (SELECT kvp.id FROM KeyValue kvp WHERE kvp.key = :key) OR kv.key = :key")
    void deleteByKeyWithChilds(@Param("key") String key);

    /**
     * Returns every row whose key starts with the prefix, ordered by num; an empty list when none
     * match.
     */
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') ORDER BY kv.num")
    List<KeyValue> selectByKeyPrefix(@Param("prefix") String prefix);

    /**
     * The profile overload adds foreignId = profile to the same prefix match.
     */
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') and kv.foreignId = :profile ORDER BY kv.num")
    List<KeyValue> selectByKeyPrefix(@Param("profile") Long profile, @Param("prefix") String prefix);

    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key in :keys ORDER BY kv.num")
    List<KeyValue> selectByKeys(@Param("keys") String... keys);

    /**
     * Both the prefix match and an exact stringVal match must hold.
     */
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') and kv.stringVal = :stringVal ORDER BY kv.num")
    List<KeyValue> selectByStrValue(@Param("stringVal") String stringVal, @Param("prefix") String prefix);

    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') and kv.num = :num ORDER BY kv.num")
    List<KeyValue> selectByNum(@Param("num") Long num, @Param("prefix") String prefix);

    /**
     * Only rows that have both foreignId equal to profile and a listed key are returned.
     */
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.foreignId = :profile and kv.key in :keys ORDER BY kv.num")
    List<KeyValue> selectByKeys(@Param("profile") Long profile, @Param("keys") String... keys);

    /**
     * Returns the direct children of all rows carrying the key, ordered by num; with no such
     * parent the list is empty.
     */
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.parentId in (select kvp.id from KeyValue kvp WHERE kvp.key = :key) ORDER BY kv.num")
    List<KeyValue> selectChildsByKey(@Param("key") String key);

    /**
     * The source of the SELECT is Derby's one-row SYSIBM.SYSDUMMY1, so an empty KEYVALUE table
     * still gets the row, and NOT EXISTS skips the insert when the key and profile pair already
     * exists.
     */
    @Transactional
    @Modifying
    @Query(value = "INSERT INTO DCONVEYOR.KEYVALUE(S_KEY, FOREIGN_ID) SELECT CAST(:key AS VARCHAR(255)), CAST(:profile AS BIGINT) " +
            "FROM SYSIBM.SYSDUMMY1 WHERE NOT EXISTS (SELECT 1 FROM DCONVEYOR.KEYVALUE k WHERE k.S_KEY = :key and k.FOREIGN_ID = :profile)",
            nativeQuery = true
    )
    void insertKeyOnly(@Param("profile") Long profile, @Param("key") String key);

    /**
     * NOT EXISTS checks the key alone, so a row with this key under any FOREIGN_ID blocks the
     * insert.
     */
    @Transactional
    @Modifying
    @Query(value = "INSERT INTO DCONVEYOR.KEYVALUE(S_KEY) SELECT CAST(:key AS VARCHAR(255)) " +
            "FROM SYSIBM.SYSDUMMY1 WHERE NOT EXISTS (SELECT 1 FROM DCONVEYOR.KEYVALUE k WHERE k.S_KEY = :key)",
            nativeQuery = true
    )
    void insertKeyOnly(@Param("key") String key);
}
