/*
 * Replaces the stored receiver-certificate settings in the key-value table inside one transaction.
 * All existing rows for the name and path keys are deleted first, then each certificate in the
 * list is written again as two rows. One row holds the name and the other holds the path, and both
 * carry the same position number. The name row also stores a 0/1 flag derived from the certificate
 * mode.
 */
package ru.ixravik.uc.uccontainer.repo.cryptopro;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.Transactional;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

import ru.ixravik.uc.uccontainer.model.db.KeyValue;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.repo.KeyValueRepo;

// реализация процессора сертификатов получателей
@Repository
@RequiredArgsConstructor
public class ReceiverCertProcessorImpl implements ReceiverCertProcessor {

    private static final Logger log = LoggerFactory.getLogger(ReceiverCertProcessorImpl.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Injected through the Lombok constructor; entityManager is filled by field injection instead,
     * because it is not final.
     */
    private final KeyValueRepo keyValueRepo;

    // сохранение списка сертификатов получателей
    @Override
    @Transactional
    public void saveReceiverCertList(List<ReceiverCertDto> recList) {
        // удаление прежних записей о сертификатах получателей
        entityManager.createQuery("DELETE FROM KeyValue kv WHERE kv.key = :key_name OR kv.key = :key_path")
                .setParameter("key_name", "receiver.certivicate.name")
                .setParameter("key_path", "receiver.certivicate.path")
                .executeUpdate();
        // сохранение новых записей
        long[] indx = {0L};
        // The counter sits in a one-element array because a lambda may capture only effectively
        // final locals. The first certificate gets num 0, the second 1, and so on; an empty list
        // leaves no rows for either key.
        recList.forEach((cert) -> {
            KeyValue kv = new KeyValue();
            kv.setKey("receiver.certivicate.name");
            kv.setNum(indx[0]);
            kv.setStringVal(cert.getName());
            // A null or zero mode is stored as 0 and any other mode as 1; for example, mode 2
            // becomes 1.
            kv.setNumericVal(BigDecimal.valueOf((cert.getMode() == null || cert.getMode() == 0) ? 0 : 1));
            keyValueRepo.save(kv);
            kv = new KeyValue();
            kv.setKey("receiver.certivicate.path");
            kv.setNum(indx[0]);
            kv.setStringVal(cert.getPath());
            keyValueRepo.save(kv);
            indx[0]++;
        });
    }

}
