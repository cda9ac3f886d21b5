/*
 * CRUD repository for OrderState keyed by Integer, adding a lookup by id derived from the method
 * name.
 */
package ru.ixravik.uc.uccontainer.repo;

import org.springframework.data.repository.CrudRepository;

import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderState;

public interface OrderStateRepo extends CrudRepository<OrderState, Integer> {
    OrderState getById(Integer id);
}
