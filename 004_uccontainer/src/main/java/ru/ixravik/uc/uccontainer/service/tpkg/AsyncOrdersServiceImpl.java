/*
 * Reads asynchronous orders and the order-state reference list, and moves an order through its
 * states while stamping the matching timestamp. Lookups wrap their outcome in a Result with code 0
 * on success and 1 when the order is absent. A state change resolves the OrderState row whose id
 * equals the enum's ordinal, applies it to the order and then saves the order.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.db.tpackage.AsyncOrder;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.AsyncOrderRepo;
import ru.ixravik.uc.uccontainer.repo.OrderStateRepo;
import ru.ixravik.uc.uccontainer.utils.StringUtils;
import ru.ixravik.uc.uccontainer.utils.WebUtil;

@Service
public class AsyncOrdersServiceImpl implements AsyncOrdersService {
    private final static Logger log = LoggerFactory.getLogger(AsyncOrdersServiceImpl.class);
    private final AsyncOrderRepo asyncOrderRepo;
    private final OrderStateRepo orderStateRepo;

    @Autowired
    public AsyncOrdersServiceImpl(OrderStateRepo orderStateRepo,
                                  AsyncOrderRepo asyncOrderRepo){
        this.orderStateRepo = orderStateRepo;
        this.asyncOrderRepo = asyncOrderRepo;
    }

    @Override
    public Result getAsyncOrder(Long id) {
        Optional<AsyncOrder> asyncOrderOptional = asyncOrderRepo.findById(id);
        return asyncOrderOptional
                .map(asyncOrder -> new Result(0, "Асинхронная заявка/запрос", asyncOrder))
                .orElseGet(() -> new Result(1, "Заявка/запрос не найден"));
    }

    @Override
    public Result getOrderStates() {

        return new Result(0, "Справочник статусов",
                orderStateRepo.findAll());
    }

    @Override
    public void setAsyncOrderState(AsyncOrder asyncOrder, OrderStateEnum orderStateEnum) {
        setAsyncOrderState(asyncOrder, orderStateEnum, null);
    }

    @Override
    public void setAsyncOrderState(AsyncOrder asyncOrder, OrderStateEnum orderStateEnum, Result result) {
        // State rows are looked up by enum ordinal, so reordering the OrderStateEnum constants
        // changes which row is assigned; a missing row aborts with a RuntimeException before
        // anything is saved.
        Optional<OrderState> orderState = orderStateRepo.findById(orderStateEnum.ordinal());
        if(orderState.isEmpty()){
            throw new RuntimeException("В СУБД не найден исходный статус заявки.");
        }
        else {
            asyncOrder.setOrderState(orderState.get());
            if(orderStateEnum == OrderStateEnum.CREATED){
                asyncOrder.setDateCreate(LocalDateTime.now());
            }
            else if(orderStateEnum == OrderStateEnum.BREAK || orderStateEnum == OrderStateEnum.EXECUTED){
                asyncOrder.setDateFinish(LocalDateTime.now());
                if(result!=null){
                    // The result is stored as JSON cut by StringUtils.limit to 4000, only for
                    // BREAK or EXECUTED; the two-argument overload passes null, so it stores
                    // nothing.
                    asyncOrder.setResult(StringUtils.limit(WebUtil.convertToJson(result), 4000));
                }
            }
            else if(orderStateEnum == OrderStateEnum.PROCESSING){
                asyncOrder.setDateStart(LocalDateTime.now());
            }
        }
        // States not handled above only get the state row set; the order is saved on every path
        // that does not throw.
        asyncOrderRepo.save(asyncOrder);
    }
}
