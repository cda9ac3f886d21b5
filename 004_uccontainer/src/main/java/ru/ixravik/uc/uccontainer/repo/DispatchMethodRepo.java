/*
 * Read-only lookup contract for DispatchMethod records: list all of them, or fetch one by Integer
 * id.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.DispatchMethod;

public interface DispatchMethodRepo {
    List<DispatchMethod> findAll();
    DispatchMethod findById(Integer id);
}
