/*
 * Periodically finds outgoing reports, packages and FOIV package files whose receipts are overdue
 * and raises one warning per item through LoggerAPIService. Two scheduled entry points share the
 * repositories and the settings copied in the constructor. notifyDelayReceipts runs the IES report
 * check and the LK package check under one shell action, and notifyDelayFoivReceips runs the FOIV
 * file check under its own action. Each check keeps an in-memory set of ids it has already warned
 * about and rebuilds that set from each query result. An item is therefore warned about once while
 * it stays overdue, and the sets start empty after a restart.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
public class NotificationReceiptsDelayServiceImpl implements NotificationReceiptsDelayService {

    private final static Logger log = LoggerFactory.getLogger(NotificationReceiptsDelayServiceImpl.class);
    private final LoggerAPIService loggerAPIService;
    private final ReportRepository reportRepository;
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    private final TpkgOutFileRepoCrud tpkgOutFileRepoCrud;
    /**
     * Minutes after sending before a report counts as lacking IES receipts; it is also shown in
     * the warning text.
     */
    private final int receiptsIesDelay;
    private final int receiptsLkDelay;
    /**
     * Hours, not minutes: the FOIV query subtracts it with minusHours and the message says hours.
     */
    private final int receiptsFoivDelay;
    /**
     * Days; it is the lower send-time bound for both the IES and LK queries, so older items stop
     * being checked.
     */
    private final int timeoutreceips;
    private final boolean isReceiptsIesDelayEnable;
    private final boolean isReceiptsLkDelayEnable;
    private final boolean isReceiptsFoivDelayEnable;

    /**
     * Report state codes in which a report is checked for missing IES receipts.
     */
    private final static List<Integer> REP_STATUS_DELAY_IES = List.of(
            RepStatusEnum.SENDED.getCode(),
            RepStatusEnum.TALK_LOADED.getCode(),
            RepStatusEnum.TALK_RECEIVED.getCode(),
            RepStatusEnum.TALK_REGISTERED.getCode(),
            RepStatusEnum.OES_RECEIVED.getCode()
    );
    private final static List<Integer> TPKG_OUT_TYPE_DELAY_IES = List.of(
            TpkgOutTypeEnum.LK.getId(),
            TpkgOutTypeEnum.LKCONVEYOR.getId()
    );

    /**
     * Holds TpkgOutStateEnum ids and is matched against package state in the LK query.
     */
    private final static List<Integer> REP_STATUS_DELAY_LK = List.of(
            TpkgOutStateEnum.SENDED.getId(),
            TpkgOutStateEnum.LOADED.getId(),
            TpkgOutStateEnum.PROCESSING.getId()
    );
    private final static List<Integer> TPKG_OUT_TYPE_DELAY_LK = List.of(
            TpkgOutTypeEnum.LK.getId(),
            TpkgOutTypeEnum.LKCONVEYOR.getId()
    );


    /**
     * Ids already warned about, one set per check; each set is replaced after its query, so it
     * holds only ids that are still overdue.
     */
    private Set<Long> receiptsIesDelayNotificated = new HashSet<>();
    private Set<Integer> receiptsLkDelayNotificated = new HashSet<>();
    private Set<Integer> receiptsFoivDelayNotificated = new HashSet<>();

    /**
     * Settings are copied into final fields once, so later changes to ConfigProperties do not
     * reach this bean.
     */
    @Autowired
    public NotificationReceiptsDelayServiceImpl(LoggerAPIService loggerAPIService,
                                                ReportRepository reportRepository,
                                                TpkgOutRepoCrud tpkgOutRepoCrud,
                                                TpkgOutFileRepoCrud tpkgOutFileRepoCrud, ConfigProperties configProperties) {
        this.loggerAPIService = loggerAPIService;
        this.reportRepository = reportRepository;
        this.tpkgOutRepoCrud = tpkgOutRepoCrud;
        this.tpkgOutFileRepoCrud = tpkgOutFileRepoCrud;
        this.receiptsIesDelay = configProperties.getReceiptsIesDelay();
        this.receiptsLkDelay = configProperties.getReceiptsLkDelay();
        this.receiptsFoivDelay = configProperties.getReceiptsFoivDelay();
        this.timeoutreceips = configProperties.getLkTimeoutReceips();
        this.isReceiptsIesDelayEnable = configProperties.isReceiptsIesDelayEnable();
        this.isReceiptsLkDelayEnable = configProperties.isReceiptsLkDelayEnable();
        this.isReceiptsFoivDelayEnable = configProperties.isReceiptsFoivDelayEnable();
    }

    // checked every 10 minutes, as often as the LK receipts are fetched
    @Scheduled(fixedRate = 600000, initialDelay = 120000)
    @Override
    public void notifyDelayReceipts() {
        // When both checks are off, no shell action is opened or logged at all.
        if(isReceiptsIesDelayEnable || isReceiptsLkDelayEnable){
            log.info("start notifyDelayReceipts");
            // One shell action wraps both checks, and each check attaches its own event to it.
            LogActionExt action = loggerAPIService.beginShellAction(ShellAction.SHL_RECEIPTS_CHECK_DELAY);
            if(isReceiptsIesDelayEnable){
                checkDelayIesReceips(action);
            }
            if(isReceiptsLkDelayEnable){
                checkDelayLkReceips(action);
            }
            // Reached only if both checks return normally; an exception from either check leaves
            // the action without this end entry.
            loggerAPIService.endAction(action, "Выполнена проверка на задержку получения квитанций.", ActionStates.EXECUTED);
            log.info("finish notifyDelayReceipts");
        }
    }

    private void checkDelayIesReceips(LogActionExt action) {
        log.info("start checkDelayIesReceips");
        Set<Long> reportIds = new HashSet<>();
        // Example: with a delay of 30 and a timeout of 3, a run at 12:00 passes 11:30 today and
        // 12:00 three days ago as the send-time bounds.
        reportRepository.findAllByStateIdInTpkgOutTypeIdInAndDateSendBeforeAndDateSendAfter(
                REP_STATUS_DELAY_IES,
                TPKG_OUT_TYPE_DELAY_IES,
                LocalDateTime.now().minusMinutes(receiptsIesDelay),
                LocalDateTime.now().minusDays(timeoutreceips)
                ).forEach(
                report ->{
                    // Every matched id enters the new set, whether or not it is warned about now,
                    // so it stays suppressed on the next run.
                    reportIds.add(report.getId());
                    // Only the first run in which an id appears overdue produces a warning.
                    if(!receiptsIesDelayNotificated.contains(report.getId())){
                        log.warn("ies delay for report id={}", report.getId());
                        loggerAPIService.logShell(
                                ShellAction.SHL_RECEIPTS_IES_DELAY,
                                formIesReceiptsDelayMsg(report),
                                ActionStates.WARNING,
                                true);
                        // Also prevents a second warning in this pass if the query returns the
                        // same report twice.
                        receiptsIesDelayNotificated.add(report.getId());
                    }
                });
        // Ids missing from this result drop out of the set, for example because the state changed
        // or the send time left the window; if one matches again later, it is warned about again.
        receiptsIesDelayNotificated = reportIds;
        loggerAPIService.logEvent(action, getClass().getName(), "Проверка на задержку квитанций ИЭС1, ИЭС2", EventStates.EXECUTED);
    }

    private String formIesReceiptsDelayMsg(Report report) {
        // The GUID part is added only when the report has a non-blank GUID.
        return "Обратите внимание: по документу id " + report.getId()
                + (StringUtils.hasText(report.getGuid())?", GUID "+report.getGuid(): "")
                + ", не получены квитанции ИЭС1 или ИЭС2 в течение "
                + this.receiptsIesDelay
                + " минут, с момента отправки в ЛК."
                ;
    }

    private void checkDelayLkReceips(LogActionExt action) {
        log.info("start checkDelayLkReceips");
        Set<Integer> tpkgOutIds = new HashSet<>();
        // Same window as the IES check, with LK delay minutes, applied to packages rather than
        // reports.
        tpkgOutRepoCrud.findAllByStateIdInTypeIdInAndDateSendBeforeAndDateSendAfter(
                REP_STATUS_DELAY_LK,
                TPKG_OUT_TYPE_DELAY_LK,
                LocalDateTime.now().minusMinutes(receiptsLkDelay),
                LocalDateTime.now().minusDays(timeoutreceips)
        ).forEach(
                tpkgOut -> {
                    tpkgOutIds.add(tpkgOut.getId());
                    // Only a package not seen overdue on the previous run is warned about.
                    if(!receiptsLkDelayNotificated.contains(tpkgOut.getId())){
                        log.warn("lk receipts delay for tpkgOut id={}", tpkgOut.getId());
                        loggerAPIService.logShell(ShellAction.SHL_RECEIPTS_LK_DELAY,
                                formLkReceiptsDelayMsg(tpkgOut),
                                ActionStates.WARNING, true);
                        receiptsLkDelayNotificated.add(tpkgOut.getId());
                    }
                }
        );
        // Same rebuild rule as the IES set: packages no longer overdue are forgotten.
        receiptsLkDelayNotificated = tpkgOutIds;
        loggerAPIService.logEvent(action, getClass().getName(), "Проверка на задержку квитанций ЛК (ИЭСз, ИЭСр1, ИЭСр2)", EventStates.EXECUTED);

    }



    private String formLkReceiptsDelayMsg(TpkgOut tpkgOut) {
        // Unlike the report message, the GUID is appended without any presence check.
        return "Обратите внимание: по упаковке id " + tpkgOut.getId()
                + ", GUID "
                + tpkgOut.getGuidTpkg() + ", не получены квитанции ИЭСз, ИЭСр1 или ИЭСр2 в течение "
                + this.receiptsLkDelay
                + " минут, с момента отправки в ЛК."
                ;
    }

    /**
     * Same 10-minute rate and 2-minute start delay as notifyDelayReceipts, but with its own flag
     * and its own shell action.
     */
    @Scheduled(fixedRate = 600000, initialDelay = 120000)
    @Override
    public void notifyDelayFoivReceips() {
        if(isReceiptsFoivDelayEnable){
            log.info("start notifyDelayFoivReceips");
            LogActionExt action = loggerAPIService.beginShellAction(ShellAction.SHL_RECEIPTS_CHECK_DELAY,
                    "Проверка и уведомление на задержку квитанцие Уведомление ТУ для документов в упаковке ФОИВ");
            Set<Integer> tpkgOutFilesIds = new HashSet<>();
            // Only an upper bound applies: any REGISTERED file in an LKFOIV package sent more than
            // receiptsFoivDelay hours ago matches, however old it is; with 24, a run at 12:00
            // matches files sent before 12:00 yesterday.
            tpkgOutFileRepoCrud.findAllByStateIdInTpkgOutTypeIdInAndDateSendBefore(
                    List.of(TpkgOutFileStateEnum.REGISTERED.getId()), //список статусов
                    List.of(TpkgOutTypeEnum.LKFOIV.getId()), // список типов pkg
                    LocalDateTime.now().minusHours(receiptsFoivDelay) // до скольки отправлен
                )
                .forEach(
                    tpkgOutFile -> {
                        tpkgOutFilesIds.add(tpkgOutFile.getId());
                        if(!receiptsFoivDelayNotificated.contains(tpkgOutFile.getId())){
                            // Logs the whole file object's string form, not only its id.
                            log.warn("tu receipt delay for tpkgOutFile {}", tpkgOutFile);
                            loggerAPIService.logShell(ShellAction.SHL_RECEIPTS_FOIV_DELAY,
                                    formFoivReceiptsDelayMsg(tpkgOutFile),
                                    ActionStates.WARNING, true);
                            receiptsFoivDelayNotificated.add(tpkgOutFile.getId());
                        }
                });
            // Files that leave the REGISTERED state drop out of the set, as in the other checks.
            receiptsFoivDelayNotificated = tpkgOutFilesIds;
            loggerAPIService.logEvent(action, getClass().getName(), "Проверка на задержку квитанции Уведомление ТУ (ФОИВ)", EventStates.EXECUTED);
            // Here the action is ended in the same method that opened it, after the event is
            // logged.
            loggerAPIService.endAction(action, "Выполнена проверка на задержку получения квитанций Уведомление ТУ (ФОИВ).", ActionStates.EXECUTED);
            log.info("finish notifyDelayFoivReceips");
        }
    }



    private String formFoivReceiptsDelayMsg(TpkgOutFile tpkgOutFile) {
        // Identifies the file by name and GUID rather than by id, and states the delay in hours.
        return "Обратите внимание: по документу(файлу) в упаковке"
                + tpkgOutFile.getFileName() +
                " (" + tpkgOutFile.getGuid() + ") "
                + "не получена квитанция Уведомление ТУ в течение "
                + this.receiptsFoivDelay
                + " часов с момента отправки в ЛК."
                ;
    }
}
