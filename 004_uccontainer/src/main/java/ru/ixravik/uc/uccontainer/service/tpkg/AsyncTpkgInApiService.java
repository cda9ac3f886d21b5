package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Starts receipt of incoming packages in the background and returns an order record whose id can
 * be looked up with AsyncOrdersService.getAsyncOrder. Invalid parameters still throw
 * InputParameterException synchronously.
 */
public interface AsyncTpkgInApiService {
    /**
     * Асинхронный запрос приема входящих упаковок
     *
     * @param dateCreateFrom          Дата/время создания упаковки от
     * @param dateCreateTo            Дата/время создания упаковки по
     * @param taskId                  ид задачи
     * @param typeId                  ид типа упаковки
     * @param receiveMethodId         Способ приема (1-rest, 2-pull)
     * @param route                   маршрут.
     * @param prefix                  префикс файла подписи
     * @param extension               расширение файла подписи(без точки)
     * @param keyName                 Имя ключа отправителя
     * @param lkEpvvConnectionParamsName имя профиля lk-epvv
     * @param waitTime                время ожидания в милисекундах
     */
    Result receiveTpkgIn(LocalDateTime dateCreateFrom,
                         LocalDateTime dateCreateTo,
                         Integer taskId,
                         Integer typeId,
                         Integer receiveMethodId,
                         String route,
                         String prefix,
                         String extension,
                         String keyName,
                         String lkEpvvConnectionParamsName,
                         Integer waitTime) throws InputParameterException;
}
