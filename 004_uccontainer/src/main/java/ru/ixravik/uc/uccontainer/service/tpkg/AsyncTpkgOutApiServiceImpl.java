/*
 * Runs three outgoing-package operations in the background and tracks each one with an AsyncOrder
 * record. Each public method saves a new order in the created state, captures the caller's Spring
 * Security context, and hands a task to the shared thread pool. That task reinstalls the context,
 * marks the order PROCESSING, calls the matching TpkgOutAPIService method, and then stores
 * EXECUTED with its result, or BREAK on a runtime exception. The caller may sleep for waitTime
 * milliseconds and then gets code 0 with the order, or code 1 if the pool refused the task.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.AsyncOrder;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.repo.AsyncOrderRepo;
import ru.ixravik.uc.uccontainer.repo.OrderStateRepo;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;

@Service
public class AsyncTpkgOutApiServiceImpl implements AsyncTpkgOutApiService {

    private static final Logger log = LoggerFactory.getLogger(AsyncTpkgOutApiServiceImpl.class);
    private final ProfileDBService profileDBService;
    private final AsyncOrdersService asyncOrdersService;
    private final TpkgOutAPIService tpkgOutAPIService;
    private final AsyncOrderRepo asyncOrderRepo;
    private final OrderStateRepo orderStateRepo;
    /**
     * One pool serves all three methods for the bean's whole life. A cached pool starts a new
     * thread whenever no idle thread is free, so there is no queue and no cap on how many jobs run
     * at once.
     */
    private final ExecutorService executor;

    {
        // потоки, которые используются при необходимости и простаивают в ожидании новых команд не более 60 сек
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Return code 0 only means the job was started; the outcome of the real work is recorded only
     * through the order state. For example, waitTime=500 holds the caller for 500 ms, while null,
     * 0 or a negative value returns at once.
     */
    @Override
    public Result createTpkgOutAndSend(TpkgOutApiDto tpkgOutApiDto,
                                       MultipartFile[] innerFiles,
                                       String lkEpvvConnectionParamsName,
                                       Integer waitTime) {

        log.debug("start async createTpkgOutAndSend user:{}",profileDBService.getCurrentDeltaUserWCreate());

        // The order is created and saved in the caller's thread before the task is submitted, so
        // even a rejected launch returns an order. If the initial state row is missing, the
        // RuntimeException reaches the caller and nothing is submitted.
        AsyncOrder asyncOrder = createAsyncOrder();
        // получим контекст безопасности из "текущего" потока
        final SecurityContext securityContext = SecurityContextHolder.getContext();

        try {
            executor.execute(() -> {
                // установим полученный контекст безопасности в "текущий" поток
                SecurityContextHolder.setContext(securityContext);

                Result result;
                try {
                    // This lookup of the current user relies on the context installed just above.
                    log.debug("createTpkgOutAndSend executor user:{}",profileDBService.getCurrentDeltaUserWCreate());

                    //** вот прямо тут может работать в другом потоке
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.PROCESSING);
                    // If this call or the PROCESSING update throws, the EXECUTED update below is
                    // never reached, and the catch blocks write BREAK instead.
                    result = tpkgOutAPIService.createTpkgOutAndSend(tpkgOutApiDto,
                            innerFiles,
                            lkEpvvConnectionParamsName);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.EXECUTED, result);

                } catch (PluginSkziRequestException e) {
                    // PluginSkziRequestException and runtime errors are mapped to BREAK here, and
                    // they are logged, not rethrown.
                    log.debug("break async order {} createTpkgOutAndSend", asyncOrder.getId());
                    log.error("break async order error:",e);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
                } catch (RuntimeException e) {
                    log.debug("break async order {} createTpkgOutAndSend", asyncOrder.getId());
                    log.error("break async order error:",e);
                    // Only RuntimeException and its subclasses are caught; an Error ends the task
                    // with the order left in the last state written.
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
                }
            });
        } catch (RejectedExecutionException e) {
            // The order already exists, so it is closed as BREAK before the failure is reported
            // back.
            asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
            String msg = "Ошибка запуска процесса запроса на создание упаковки в хранилище исходящих упаковок и отправку:" + e.getMessage();
            log.error(msg);
            // Code 1 tells the caller the launch failed; the order is returned so its id can still
            // be used to check it.
            return new Result(1, msg, asyncOrder);
        }

        try {
            if (waitTime != null && waitTime > 0) {
                // The sleep only gives the task a head start. It does not wait for the task to
                // finish, and the reply is the same whether or not the task is done by then.
                Thread.sleep((int)waitTime);
            }
        } catch (InterruptedException e) {
            log.warn("wait for result interrupted ",e);
            log.debug("async order: {}",asyncOrder);
            // The interrupt flag is restored so code further up can still see it; the reply still
            // reports a launch because the task was already submitted.
            Thread.currentThread().interrupt();
            return new Result(0, "Запущен запрос на создание упаковки в хранилище исходящих упаковок и отправку", asyncOrder);
        }

        log.debug("async order: {}",asyncOrder);
        return new Result(0, "Запущен запрос на создание упаковки в хранилище исходящих упаковок и отправку", asyncOrder);
    }

    /**
     * Follows the same flow as createTpkgOutAndSend but delegates to TpkgOutAPIService.send. Only
     * RuntimeException is caught inside the task.
     */
    @Override
    public Result send(Integer tpkgOutId, Integer dispatchMethod, String subject, String routeOut,
                       String lkEpvvConnectionParamsName, Integer waitTime) {
        log.debug("start async send user:{}",profileDBService.getCurrentDeltaUserWCreate());

        AsyncOrder asyncOrder = createAsyncOrder();
        // получим контекст безопасности из "текущего" потока
        final SecurityContext securityContext = SecurityContextHolder.getContext();

        try {
            executor.execute(() -> {
                // установим полученный контекст безопасности в "текущий" поток
                SecurityContextHolder.setContext(securityContext);

                // This logging call sits outside the try, so a failure here ends the task before
                // the order is marked PROCESSING.
                log.debug("send executor user:{}",profileDBService.getCurrentDeltaUserWCreate());

                //** вот прямо тут может работать в другом потоке
                try {
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.PROCESSING);
                    Result result = tpkgOutAPIService.send(tpkgOutId, dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.EXECUTED, result);
                } catch (RuntimeException e) {
                    log.error("break async order error:",e);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
                }
            });
        } catch (RejectedExecutionException e) {
            asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
            String msg = "Ошибка запуска процесса запроса на отправку исх.упаковки:" + e.getMessage();
            log.error(msg);
            return new Result(1, msg, asyncOrder);
        }

        try {
            if (waitTime != null && waitTime > 0) {
                Thread.sleep((int)waitTime);
            }
        } catch (InterruptedException e) {
            log.warn("wait for result interrupted ",e);
            log.debug("async order: {}",asyncOrder);
            Thread.currentThread().interrupt();
            return new Result(0, "Запущен запрос на отправку упаковки", asyncOrder);
        }

        log.debug("async order: {}",asyncOrder);
        return new Result(0, "Запущен запрос на отправку упаковки", asyncOrder);
    }

    /**
     * Same flow as send, but it takes a Long package id and delegates to packTpkgOutAndSendResult.
     */
    @Override
    public Result packTpkgOutAndSendResult(Long tpkgOutId, Integer dispatchMethod, String subject, String routeOut,
                                           String lkEpvvConnectionParamsName, Integer waitTime) {
        log.debug("start async packTpkgOutAndSend user:{}",profileDBService.getCurrentDeltaUserWCreate());

        AsyncOrder asyncOrder = createAsyncOrder();
        // получим контекст безопасности из "текущего" потока
        final SecurityContext securityContext = SecurityContextHolder.getContext();

        try {
            executor.execute(() -> {
                // установим полученный контекст безопасности в "текущий" поток
                SecurityContextHolder.setContext(securityContext);

                // As in send, this runs before the try, so an exception here leaves the order in
                // its created state.
                log.debug("send executor user:{}",profileDBService.getCurrentDeltaUserWCreate());

                //** вот прямо тут может работать в другом потоке
                try {
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.PROCESSING);
                    Result result = tpkgOutAPIService.packTpkgOutAndSendResult(tpkgOutId,dispatchMethod, subject, routeOut, lkEpvvConnectionParamsName);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.EXECUTED, result);
                } catch (RuntimeException e) {
                    log.error("break async order error:",e);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
                }
            });
        } catch (RejectedExecutionException e) {
            asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
            String msg = "Ошибка запуска процесса запроса на завершение формирования и отправку исх.упаковки:" + e.getMessage();
            log.error(msg);
            return new Result(1, msg, asyncOrder);
        }

        try {
            if (waitTime != null && waitTime > 0) {
                Thread.sleep((int)waitTime);
            }
        } catch (InterruptedException e) {
            log.warn("wait for result interrupted ",e);
            log.debug("async order: {}",asyncOrder);
            Thread.currentThread().interrupt();
            return new Result(0, "Запущен запрос на завершение формирования и отправку упаковки", asyncOrder);
        }

        log.debug("async order: {}", asyncOrder);
        return new Result(0, "Запущен запрос на завершение формирования и отправку упаковки", asyncOrder);
    }


    private AsyncOrder createAsyncOrder() {
        // The state row is looked up by CREATED's position in OrderStateEnum, so the ids in the
        // state table must follow the enum's declaration order.
        Optional<OrderState> orderState = orderStateRepo.findById(OrderStateEnum.CREATED.ordinal());
        if (orderState.isEmpty()) {
            throw new RuntimeException("В СУБД не найден исходный статус заявки.");
        }
        // Only the state and the creation time are set here; the instance passed to save is the
        // one returned, and the callers later read its id.
        AsyncOrder asyncOrder = AsyncOrder.builder().orderState(orderState.get()).dateCreate(LocalDateTime.now()).build();
        asyncOrderRepo.save(asyncOrder);
        log.debug("async order:{}",asyncOrder);
        return asyncOrder;
    }

    /**
     * The executor is not injected: the instance initializer above builds it before this
     * constructor body runs.
     */
    public AsyncTpkgOutApiServiceImpl(final ProfileDBService profileDBService, final AsyncOrdersService asyncOrdersService, final TpkgOutAPIService tpkgOutAPIService, final AsyncOrderRepo asyncOrderRepo, final OrderStateRepo orderStateRepo) {
        this.profileDBService = profileDBService;
        this.asyncOrdersService = asyncOrdersService;
        this.tpkgOutAPIService = tpkgOutAPIService;
        this.asyncOrderRepo = asyncOrderRepo;
        this.orderStateRepo = orderStateRepo;
    }
}
