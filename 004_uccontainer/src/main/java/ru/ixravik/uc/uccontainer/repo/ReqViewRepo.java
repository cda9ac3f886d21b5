/*
 * Contract for reading, creating, changing and deleting ReqView records by integer id.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.ReqView;

public interface ReqViewRepo {

    List<ReqView> findAll();
    ReqView findById(Integer id);
    Integer insert(ReqView reqView);
    int update(ReqView reqView);
    int deleteById(Integer id);
}
