package ru.ixravik.uc.uccontainer.service.tpkg;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;

/**
 * Outgoing-package sending. In send, receiveMethodId is the last argument, although its Javadoc
 * lists it earlier.
 */
public interface AsyncTpkgOutApiService {
    /**
     * Создание исходящей упаковки и запуск отправки или запрос отправи результатов по КС
     * @param tpkgOutApiDto  -  данные упаковки
     * @param files   -  файлы
     * @param routeId  -  маршрут в прокси
     * @param receiveMethodId  -  метод приема (1-push, 2-pull)
     */
    Result createTpkgOutAndSend(final TpkgOutApiDto tpkgOutApiDto, MultipartFile[] files, String routeId, Integer receiveMethodId);

    /**
     * Запуск отправки или запроса отправки результатов по кс от банка по кс
     * @param tpkgOutId - ид исходящей упаковки
     * @param typeId - ид типа исх.упаковки
     * @param receiveMethodId - ид метода приема
     * @param router  -  код роутера
     * @param prefix  - префикс подписи упаковки
     * @param extension - расширение файла подписи
     * @return  -  результат
     */
    Result send(final Integer tpkgOutId, final Integer typeId, final String router, final String prefix, final String extension, final Integer receiveMethodId);

    /**
     * Takes the same arguments as send in the same order, except that tpkgOutId is a Long.
     */
    Result packTpkgOutAndSendResult(Long tpkgOutId, Integer typeId, String router, String prefix, String extension, Integer receiveMethodId);
}
