/*
 * Reads and writes KeyValue rows. The full list comes from a JPA query on the "secondary"
 * persistence unit. The save methods go through KeyValueRepo and update an existing row with the
 * same key instead of inserting another. Each method runs in a transaction.
 */
package ru.ixravik.uc.plugin.conveyor.service.db;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;

@Repository
public class DbProcessorImpl implements DbProcessor {
    private static final Logger log = LoggerFactory.getLogger(DbProcessorImpl.class);

    @PersistenceContext(unitName = "secondary")
    private EntityManager entityManager;

    @Autowired
    KeyValueRepo keyValueRepo;


    @Override
    @Transactional
    public List<KeyValue> getKeyValueList() {
        return entityManager
                .createQuery("select kv from KeyValue kv")
                .getResultList();
    }

    @Override
    @Transactional
    @Modifying
    public void saveKeyValuePair(KeyValue kv1, KeyValue kv2){
        // Existing rows get the new values copied in, and their id is copied back onto the
        // argument so the null-id checks below skip it; e.g. if only kv1's key exists, kv1's row
        // is updated and kv2 is inserted.
        List<KeyValue> kvList = keyValueRepo.selectByKeys(kv1.getKey(), kv2.getKey());
        kvList.forEach(kv -> {
            if (kv.getKey().equals(kv1.getKey())) {
                kv.setValues(kv1);
                keyValueRepo.save(kv);
                kv1.setId(kv.getId());
            }
            else if (kv.getKey().equals(kv2.getKey())) {
                kv.setValues(kv2);
                keyValueRepo.save(kv);
                kv2.setId(kv.getId());
            }
        });
        if (kv1.getId() == null)
            keyValueRepo.save(kv1);
        if (kv2.getId() == null)
            keyValueRepo.save(kv2);
    }

    @Override
    @Transactional
    @Modifying
    public void saveKeyValue(KeyValue keyValue){
        List<KeyValue> kvList = keyValueRepo.selectByKeys(keyValue.getKey());
        if (!kvList.isEmpty()) {
            // If several rows share the key, only the first is updated.
            KeyValue kv = kvList.get(0);
            kv.setValues(keyValue);
            keyValueRepo.save(kv);
        }
        else
            keyValueRepo.save(keyValue);
    }

}
