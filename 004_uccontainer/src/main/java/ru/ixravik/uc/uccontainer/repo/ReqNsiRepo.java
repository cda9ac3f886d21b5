/*
 * Declares lookup, insert, update and delete-by-id operations on ReqNsi records; insert returns an
 * Integer, while update and delete return an int.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.ReqNsi;

public interface ReqNsiRepo {

    List<ReqNsi> findAll();

    ReqNsi findById(Integer id);

    Integer insert(final ReqNsi reqNsi);

    int update(final ReqNsi reqNsi);

    int deleteById(final Integer id);
}
