package ru.ixravik.uc.uccontainer.service.notification;

import java.util.List;

import lombok.NonNull;

/**
 * Pushes ReportUiDto updates over SSE; each subscriber receives only reports present in its own UI
 * registry.
 */
public interface SseReportUiService {

    /**
     * с задержкой 1000 млсек. разослать sse сообщения с объектами ReportUiDto
     *
     * @param reportIds
     */
    void sseAsyncBroadcastReportUiDto(@NonNull final List<Long> reportIds);

    /**
     * с задержкой waitTime разослать sse сообщения с объектами ReportUiDto
     *
     * @param reportIds
     * @param waitTime  миллисекунды задержки рассылки sse сообщения
     */
    void sseAsyncBroadcastReportUiDto(@NonNull final List<Long> reportIds, Long waitTime);


    /*
     * Всем подписчикам отправляются новые ui документы reportIds согласно индивидуальному реестру документов, видимых подписчику
     *
     * @param reportIds
     */
    void sseBroadcastReportUiDto(@NonNull final List<Long> reportIds);

    /**
     * Broadcasts the reports linked to the TpkgOutFile rows of the given package id.
     */
    void sseAsyncBroadcastReportUiDtoByTpkgOutId(Integer id);
}
