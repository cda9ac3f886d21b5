/*
 * Spring Data repository for Receipt entities keyed by Long. Most methods are queries derived from
 * their names that find or delete receipts by incoming package id, outgoing package id, guid or
 * report id. One custom JPQL query picks the latest qualifying receipt of an outgoing package.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.uc.uccontainer.model.db.receipt.Receipt;

public interface ReceiptRepository extends CrudRepository<Receipt, Long> {

    List<Receipt> findAllByTpkgInId(Long tpkgId);

    void deleteByGuid(String guid);

    void deleteByTpkgOutId(Long tpkgId);

    /**
     * Only this delete declares its own transaction here; the other derived deletes declare none
     * in this interface.
     */
    @Transactional
    void deleteAllByTpkgInId(Long tpkgId);

    List<Receipt> findAllByTpkgOutId(Long tpkgId);
    
    /**
     * Only receipt types 1, 2 and 5 count, and the latest by creation date is returned.
     */
    @Query("select r from Receipt r where r.tpkgOutId=:tpkgOut and r.receiptType in (1, 2, 5) and r.dateCreate = (select max(r2.dateCreate) from Receipt r2 where r2.tpkgOutId=:tpkgOut and r2.receiptType in (1, 2, 5))")
    Optional<Receipt> findLastReceipOfTpkgOut(Integer tpkgOut);

    List<Receipt> findAllByReportId(Long id);

    /**
     * Sorted by dateCreate ascending, so the oldest receipt of the report comes first.
     */
    List<Receipt> findAllByReportIdOrderByDateCreate(Long id);
}
