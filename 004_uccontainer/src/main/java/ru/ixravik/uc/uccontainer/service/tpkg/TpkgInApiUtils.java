/*
 * Validates receive-request parameters and throws InputParameterException with a Russian message
 * at the first missing or invalid value.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;

public class TpkgInApiUtils {

    /**
     * Checks run in order: dates, task, type, then method and route, and the first failure wins; a
     * call with both dates and taskId null reports only the date error.
     */
    public static void checkReceiveParams(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer taskId,
                                          Integer typeId, Integer receiveMethodId, String route) throws InputParameterException {

        if (dateCreateFrom == null || dateCreateTo == null) {
            throw new InputParameterException("Не заданы параметры интервала дат создания");
        }

        if (taskId == null) {
            throw new InputParameterException("Не задана задача");
        }

        if (typeId == null) {
            throw new InputParameterException("Не задан тип входящей упаковки");
        }

        if (receiveMethodId == null || route == null) {
            throw new InputParameterException("Не задан метод приема или маршрут");
        } else {
           // Only the method id is checked for meaning, and an id that getById maps to UNKNOWN is
           // rejected; route is checked for null and nothing more.
           if (ReceiveMethodEnum.getById(receiveMethodId).equals(ReceiveMethodEnum.UNKNOWN) ) {
               throw new InputParameterException("Задан некорректный метод приема");
           }
        }
    }

}
