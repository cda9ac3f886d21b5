package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.model.db.tpackage.AsyncOrder;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface AsyncOrdersService {
    Result getAsyncOrder(Long id);

    /**
     * Lists every OrderState row, in whatever order findAll returns them.
     */
    Result getOrderStates();

    /**
     * Устанавливает статус выполнения заявки. При установке статуса в {@link OrderStateEnum#BREAK} или {@link OrderStateEnum#EXECUTED} устанавливает дату/время завершения
     * @param asyncOrder  -   заявка
     * @param orderStateEnum - статус
     */
    void setAsyncOrderState(AsyncOrder asyncOrder, OrderStateEnum orderStateEnum);

    /**
     * Same as the two-argument form, plus a Result that the implementation stores only for BREAK
     * or EXECUTED.
     */
    void setAsyncOrderState(AsyncOrder asyncOrder, OrderStateEnum orderStateEnum, Result result);
}
