/*
 * Read-only access to every receipt type record.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.ReceiptType;

public interface ReceiptTypeRepo {

    public List<ReceiptType> findAll();
}
