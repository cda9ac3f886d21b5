/*
 * Starts incoming-package reception as a background job tracked by an AsyncOrder row. Parameters
 * are validated synchronously and a CREATED order is saved. The TpkgInApiService reception call
 * then runs on a thread pool, which moves the order through AsyncOrdersService to PROCESSING, then
 * to EXECUTED with its result or to BREAK on failure. The caller optionally sleeps waitTime
 * milliseconds and gets back the order, whose state may or may not have advanced by then.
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

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.AsyncOrder;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.OrderStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.AsyncOrderRepo;
import ru.ixravik.uc.uccontainer.repo.OrderStateRepo;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;

@Service
public class AsyncTpkgInApiServiceImpl implements AsyncTpkgInApiService {
    private final static Logger log = LoggerFactory.getLogger(AsyncTpkgInApiServiceImpl.class);
    private final ProfileDBService profileDBService;
    private final AsyncOrdersService asyncOrdersService;
    private final TpkgInApiService tpkgInApiService;
    private final AsyncOrderRepo asyncOrderRepo;
    private final OrderStateRepo orderStateRepo;
    /**
     * A cached pool creates threads on demand with no fixed limit and reuses idle ones, so
     * concurrent requests can each add a thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Асинхронный запрос приема входящих упаковок
     *
     * @param dateCreateFrom          Дата/время создания упаковки от
     * @param dateCreateTo            Дата/время создания упаковки по
     * @param taskId                  ид задачи
     * @param typeId                  ид типа упаковки
     * @param receiveMethodId         Способ приема (1-rest, 2-pull)
     * @param route                   маршрут
     * @param prefix                  префикс файла подписи
     * @param extension               расширение файла подписи(без точки)
     * @param keyName                 Имя ключа отправителя
     * @param lkEpvvConnectionParamsName имя профиля lk-epvv
     * @param waitTime                время ожидания в милисекундах
     */
    @Override
    public Result receiveTpkgIn(LocalDateTime dateCreateFrom,
                                LocalDateTime dateCreateTo,
                                Integer taskId,
                                Integer typeId,
                                Integer receiveMethodId,
                                String route,
                                String prefix,
                                String extension,
                                String keyName,
                                String lkEpvvConnectionParamsName,
                                Integer waitTime) throws InputParameterException {
        // Validation runs on the calling thread, so bad input raises InputParameterException to
        // the caller before any order row is created.
        tpkgInApiService.checkReceiveParams(dateCreateFrom, dateCreateTo, taskId, typeId, receiveMethodId, route);
        Optional<OrderState> orderState = orderStateRepo.findById(OrderStateEnum.CREATED.ordinal());

        if(orderState.isEmpty()){
            throw new RuntimeException("В СУБД не найден исходный статус заявки.");
        }
        // The order is persisted in CREATED state before the task is submitted, so a record exists
        // even if submission is rejected.
        AsyncOrder asyncOrder = AsyncOrder.builder().orderState(orderState.get()).dateCreate(LocalDateTime.now()).build();
        asyncOrderRepo.save(asyncOrder);
        log.debug("async order:{}", asyncOrder);
        log.debug("receiveTpkgIn user:{}", profileDBService.getCurrentDeltaUserWCreate());
        // SecurityContextHolder is thread-bound by default; capturing the context here and setting
        // it in the worker lets the background call see the requesting user.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        try {
            executor.execute(() -> {
                SecurityContextHolder.setContext(securityContext);
                try {
                    log.debug("start async order {} receiveTpkgIn", asyncOrder.getId());
                    log.debug("receiveTpkgIn executor user:{}", profileDBService.getCurrentDeltaUserWCreate());
                    // State updates are saved in the order PROCESSING then EXECUTED; if the
                    // reception call throws, the catches below record BREAK without storing a
                    // result.
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.PROCESSING);
                    Result result = tpkgInApiService.receiveTpkgIn(dateCreateFrom, dateCreateTo, taskId, typeId, receiveMethodId, route, prefix, extension, keyName, lkEpvvConnectionParamsName);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.EXECUTED, result);
                    log.debug("finished async order {} receiveTpkgIn", asyncOrder.getId());
                } catch (InputParameterException | PluginSkziRequestException e1) {
                    log.debug("break async order {} receiveTpkgIn", asyncOrder.getId());
                    log.error("break async order error:", e1);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
                } catch (RuntimeException e2) {
                    log.debug("break async order {} receiveTpkgIn", asyncOrder.getId());
                    log.error("break async order error:", e2);
                    asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
                }
            });
        }
        catch (RejectedExecutionException e){
            // If the pool rejects the task, the order is marked BREAK and a Result with code 1 is
            // returned without waiting.
            asyncOrdersService.setAsyncOrderState(asyncOrder, OrderStateEnum.BREAK);
            String msg = "Ошибка запуска процесса запроса приема вх.упаковок:"+e.getMessage();
            log.error(msg);
            return new Result(1, msg, asyncOrder);
        }

        try {
            // A null or non-positive waitTime returns at once; for example, waitTime 2000 blocks
            // the request thread about two seconds, giving a short job a chance to finish before
            // the order is returned.
            if(waitTime!=null && waitTime>0) {
                Thread.sleep(waitTime);
            }
        } catch (InterruptedException e) {
            log.warn("wait for result interrupted ", e);
            log.debug("async order: {}", asyncOrder);
            // Restoring the interrupt flag lets code further up see the interruption; the caller
            // still receives the same success Result.
            Thread.currentThread().interrupt();
            return new Result(0, "Запущен запрос приема вх.упаковок", asyncOrder);
        }

        log.debug("async order: {}", asyncOrder);
        // The worker mutates this same instance, so the returned order shows whatever state it has
        // reached by now, for example still CREATED or PROCESSING if the job is slow.
        return new Result(0, "Запущен запрос приема вх.упаковок", asyncOrder);
    }

    public AsyncTpkgInApiServiceImpl(final ProfileDBService profileDBService,
                                     final AsyncOrdersService asyncOrdersService,
                                     final TpkgInApiService tpkgInApiService,
                                     final AsyncOrderRepo asyncOrderRepo,
                                     final OrderStateRepo orderStateRepo) {
        this.profileDBService = profileDBService;
        this.asyncOrdersService = asyncOrdersService;
        this.tpkgInApiService = tpkgInApiService;
        this.asyncOrderRepo = asyncOrderRepo;
        this.orderStateRepo = orderStateRepo;
    }
}
