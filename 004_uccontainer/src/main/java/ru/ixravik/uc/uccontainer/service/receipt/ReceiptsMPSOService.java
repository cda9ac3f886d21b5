package ru.ixravik.uc.uccontainer.service.receipt;

import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Receives IES1 and IES2 receipts. They come either from the Personal Cabinet over a connection
 * group, optionally narrowed to one outgoing package, or from files given for manual loading.
 */
public interface ReceiptsMPSOService {

    /**
     * Прием пакетов обмена через Личный Кабинет ЕПВВ по указанному подключению
     *
     * @param actionId                    идентификатор действия, которое запускало прием квитанций
     * @param lkEpvvConnectionParamsName имя группы подключения
     * @param tpkgOut исходящая упаковка для приема ответных документов (или null, если отбирать все сообщения для группы подключения)
     *
     * @return {@link Result} результат выполнения операции
     */
    Result receiveIes1Ies2(long actionId, String lkEpvvConnectionParamsName, TpkgOut tpkgOut);

    /**
     * Прием пакетов обмена через Личный Кабинет ЕПВВ по указанному подключению
     *
     * @param actionId                    идентификатор действия, которое запускало прием квитанций
     * @param lkEpvvConnectionParamsName имя группы подключения
     *
     * @return {@link Result} результат выполнения операции
     */
    Result receiveIes1Ies2(long actionId, String lkEpvvConnectionParamsName);

    /**
     * Вручную - загрузка квитанций ИЭС1
     * @param files файлы для анализа
     * @return результат выполнения операции
     */
    Result manualLoadIES1files(List<Path> files);

    /**
     * Вручную - загрузка квитанций ИЭС2
     * @param files файлы для анализа
     * @return результат выполнения операции
     */
    Result manualLoadIES2files(List<Path> files);

}
