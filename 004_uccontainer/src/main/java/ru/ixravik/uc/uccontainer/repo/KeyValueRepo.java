/*
 * Spring Data repository over KeyValue entities that deletes, selects and inserts rows by exact
 * key, key prefix, parent id or owning profile (foreignId). Prefix methods build a LIKE pattern of
 * prefix plus '%', and every select orders by num. Overloads taking a profile narrow the same
 * query to rows whose foreignId equals it.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.KeyValue;

@Repository
@SuppressWarnings("unused")
public interface KeyValueRepo extends CrudRepository<KeyValue, Long> {

    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key = :key")
    void deleteByKey(@Param("key") String key);

    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key = :key and kv.foreignId = :profile")
    void deleteByKey(@Param("profile") Long profile, @Param("key") String key);

    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.key like concat(:prefix, '%')")
    void deleteByKeyPrefix(@Param("prefix") String key);

    @Transactional
    @Modifying
    @Query("DELETE FROM KeyValue kv WHERE kv.parentId = :parent")
    void deleteChilds(@Param("parent") Long parent);

    @SuppressWarnings("SpringDataQueryLookupInspection")
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') ORDER BY kv.num")
    List<KeyValue> selectByKeyPrefix(@Param("prefix") String prefix);

    @SuppressWarnings("SpringDataQueryLookupInspection")
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') AND kv.flActive = 1 ORDER BY kv.num")
    List<KeyValue> selectActiveByKeyPrefix(@Param("prefix") String prefix);

    @SuppressWarnings("SpringDataQueryLookupInspection")
    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key like concat(:prefix, '%') and kv.foreignId = :profile ORDER BY kv.num")
    List<KeyValue> selectByKeyPrefix(@Param("profile") Long profile, @Param("prefix") String prefix);

    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.key in :keys ORDER BY kv.num")
    List<KeyValue> selectByKeys(@Param("keys") String... keys);

    @Transactional
    @Query("SELECT kv FROM KeyValue kv WHERE kv.foreignId = :profile and kv.key in :keys ORDER BY kv.num")
    List<KeyValue> selectByKeys(@Param("profile") Long profile, @Param("keys") String... keys);

    /**
     * Inserts the key for the profile only if that pair does not exist yet. The SELECT has no
     * source table, so it gives one row even when keyvalue is still empty.
     */
    @Transactional
    @Modifying
    @Query(value = "INSERT INTO uncl_core.keyvalue(s_key, foreign_id) SELECT :key, :profile" +
            " WHERE NOT EXISTS (SELECT 1 FROM uncl_core.keyvalue k WHERE k.s_key = :key and k.foreign_id = :profile)", nativeQuery = true)
    void insertKeyOnly(@Param("profile") Long profile, @Param("key") String key);

    /**
     * Unlike the profile overload, the NOT EXISTS check ignores foreign_id, so nothing is inserted
     * when the key already exists for any profile.
     */
    @Transactional
    @Modifying
    @Query(value = "INSERT INTO uncl_core.keyvalue(s_key) SELECT :key" +
            " WHERE NOT EXISTS (SELECT 1 FROM uncl_core.keyvalue k WHERE k.s_key = :key)", nativeQuery = true)
    void insertKeyOnly(@Param("key") String key);
}
