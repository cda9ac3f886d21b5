package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Code 0 is returned even when some receipts fail. Those failures are reported only as events
 * under actionId.
 */
public interface ReceiptsDecartSigmaService {
    /**
     * Получение и квитирование квитанций ИЭСс1 из ЛК ЕПВВ.
     *
     * @param actionId - ID родительского события ядра.
     *
     * @return Объект класса Result, где:
     *                   0 заполняется, если обработка выполнена (в том числе если квитанций не найдено)
     *                   1 заполняется при ошибке получения сообщений из ЛК ЕПВВ
     * @param lkEpvvConnectionParamsName - наименование настроечных параметров подключения к ЛК ЕПВВ
     */
    Result receiveIess1(long actionId, String lkEpvvConnectionParamsName);
}
