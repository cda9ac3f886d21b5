/*
 * Pushes report UI data to SSE subscribers, each receiving only the reports listed in its own UI
 * registry. The async entry points queue a task on a cached thread pool; the task sleeps for a
 * delay and then runs the synchronous broadcast. The broadcast loads all reports for the ids once.
 * Then, for each subscriber known to SseService, it filters those reports by the ids that
 * subscriber may see and sends one REPORT event. The package variant resolves report ids from a
 * package's outgoing file records and broadcasts on the caller's thread.
 */
package ru.ixravik.uc.uccontainer.service.notification;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.ui.ReportUiDto;
import ru.ixravik.uc.uccontainer.repo.ReportRepoJdbc;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepoCrud;
import ru.ixravik.uc.uccontainer.service.report.ReportReestrUIService;

@Service
@AllArgsConstructor
public class SseReportUiServiceImpl implements SseReportUiService {
    private static final Logger log = LoggerFactory.getLogger(SseReportUiServiceImpl.class);

    private final SseService sseService;
    private final ReportRepoJdbc reportRepoJdbc;
    private final ReportReestrUIService reportReestrUIService;
    private final TpkgOutFileRepoCrud tpkgOutFileRepoCrud;
    private final ConfigProperties configProperties;

    /**
     * A cached pool starts threads on demand and reuses idle ones, so each queued broadcast, sleep
     * included, gets its own thread instead of waiting in a queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();


    /*
     * с задержкой 1000 млсек. разослать sse сообщения с объектами ReportUiDto
     *
     * @param reportIds
     */
    @Override
    public void sseAsyncBroadcastReportUiDto(@NonNull final List<Long> reportIds) {
        // When SSE reporting is disabled this call does nothing; the two-argument overload never
        // checks the flag, so calling it directly always schedules a broadcast.
        if (configProperties.isSseReportEnabled()) {
            sseAsyncBroadcastReportUiDto(reportIds, 1000L);
        }
    }

    /*
     * с задержкой waitTime разослать sse сообщения с объектами ReportUiDto
     *
     * @param reportIds
     * @param waitTime  миллисекунды
     */
    @Override
    public void sseAsyncBroadcastReportUiDto(@NonNull final List<Long> reportIds, Long waitTime) {
        try {
            /* создаем задачу с задержкой waitTime перед выполнением чтения из БД
             * */
            executor.execute(() -> {
                try {
                    // A null or non-positive waitTime skips the sleep; for example 1000 waits one
                    // second before the reports are read.
                    if (waitTime != null && waitTime > 0L)  Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    log.warn("wait interrupted ", e);
                    // Restores the interrupt flag but still broadcasts, so an interrupted wait
                    // only shortens the delay.
                    Thread.currentThread().interrupt();
                }
                sseBroadcastReportUiDto(reportIds);
            });
        } catch (RejectedExecutionException e) {
            // A rejected task is only logged, and the caller is not told that the broadcast was
            // dropped.
            log.error("", e);
        }
    }

    /*
     * Всем подписчикам отправляются новые ui документы указанные в отчетах согласно реестрам UI
     *
     * @param reportIds
     */
    @Override
    public void sseBroadcastReportUiDto(@NonNull final List<Long> reportIds) {
        long startAt = System.currentTimeMillis();
        log.debug("start sseBroadcastReportUiDto reportIds:{}", reportIds.toArray());
        // A failure for one subscriber is logged and the loop goes on with the rest; exceptions
        // are logged and never rethrown, so callers see no failure.
        try {
            // An empty id list sends nothing and also skips the timing log.
            if (!reportIds.isEmpty()) {

                //все объекты по reportIds
                List<ReportUiDto> reportUiDtos = reportRepoJdbc.getReports(reportIds);

                // The reports loaded above are reused for every subscriber; only the visible-id
                // lookup runs once per subscriber.
                for (String subscriber : sseService.getSubscribers()) {
                    try {
                    log.debug("subscriber:{}", subscriber);
                    // Null subscriber names are skipped without a lookup.
                    if (subscriber != null) {

                        List<Long> uiReportIds = reportReestrUIService.getUIReportIds(subscriber);
                        log.debug("uiReportIds:{}", uiReportIds.toArray());

                        //объекты подходящие для подписчика
                        List<ReportUiDto> filteredReportUiDtos = reportUiDtos.stream()
                                .filter(reportUiDto -> uiReportIds.contains(reportUiDto.getId()))
                                .collect(Collectors.toList());

                        // Subscribers that can see none of these reports get no event.
                        if (filteredReportUiDtos.isEmpty()) {
                            log.debug("filteredReportUiDtos is empty");
                            continue;
                        }

                        // The delivered ids are joined with commas, so ids 5 and 7 make the
                        // message end in id=5, 7.
                        String msg = "Данные UI о документах(отчетах) id="+filteredReportUiDtos.stream().map(ReportUiDto::getId).map(String::valueOf)
                                .collect(Collectors.joining(", "));
                        log.debug(msg);

                        // The timestamp is taken separately for each subscriber at send time, not
                        // once for the whole broadcast.
                        sseService.sendEvent(subscriber,
                                SseEvent.builder()
                                        .sseEventTypeEnum(SseEventTypeEnum.REPORT)
                                        .eventDateTime(ZonedDateTime.now())
                                        .message(msg)
                                        .objects(filteredReportUiDtos)
                                        .build());
                    }
                    } catch (Exception e) {
                        log.error("Ошибка рассылки SSE подписчику {}", subscriber, e);
                    }
                }
                log.debug("end broadcastEvent, time:{}ms", System.currentTimeMillis() - startAt);
            }
        } catch (Exception e) {
            log.error("Ошибка рассылки SSE sseBroadcastReportUiDto", e);
        }
    }

    @Override
    public void sseAsyncBroadcastReportUiDtoByTpkgOutId(Integer id) {
        // Runs on the caller's thread with no delay and no flag check. The repository call sits
        // outside the broadcast's try block, so its exceptions reach the caller.
        sseBroadcastReportUiDto(tpkgOutFileRepoCrud.findAllByTpkgId(id).stream().map(TpkgOutFile::getReportId).collect(Collectors.toList()));
    }
}
