/*
 * Fetches ИЭСс1 receipts from the LK ЕПВВ through LkService, keeps those tied to earlier outgoing
 * messages, and for each one downloads and unpacks its zip into a temporary directory, reads the
 * receipt status, creates a TPKG_IN record, processes the files and moves the directory to
 * storage. Each message is handled on its own: its failures are logged, reported to
 * LoggerAPIService under the caller's actionId and skipped, so one bad receipt does not stop the
 * rest. Only a GetLkMessagesException ends the whole run, with result code 1.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.ReceiveTALKReceiptException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Класс, реализующий получение квитанций ИЭСс1 из ЛК ЕПВВ: скачивание и распаковка
 * во временную директорию, создание записи TPKG_IN и перенос в директорию хранения.
 */
@Service
public class ReceiptsDecartSigmaServiceImpl implements ReceiptsDecartSigmaService {

    private static final Logger log = LoggerFactory.getLogger(ReceiptsDecartSigmaServiceImpl.class);

    /**
     * All remote access, file handling and TPKG_IN database work goes through lkService;
     * loggerAPIService only records events against the parent actionId.
     */
    private final LkService lkService;
    private final LoggerAPIService loggerAPIService;

    @Autowired
    public ReceiptsDecartSigmaServiceImpl(LkService lkService, LoggerAPIService loggerAPIService) {
        this.lkService = lkService;
        this.loggerAPIService = loggerAPIService;
    }

    /**
     * Code 0 is returned even when some receipts fail; the text then reports only the successes,
     * e.g. 5 suitable messages with 2 failures give "Принято 3 квитанций.".
     */
    @Override
    public Result receiveIess1(long actionId, String lkEpvvConnectionParamsName) {
        log.info("Получение и квитирование квитанций ИЭСс1 из Личного Кабинета");

        try {
            log.info("1.Загрузка квитанций ИЭСс1 из Личного Кабинета");
            // Messages are fetched with type LK_CONVEYOR, while the selection below matches them
            // against type LK, so the two enum values differ on purpose in the calls.
            List<LkMessage> lkMessages = lkService.getLkMessages(TpkgOutTypeEnum.LK_CONVEYOR,lkEpvvConnectionParamsName);
            // An empty inbox is a normal outcome: it is logged as EXECUTED and returns code 0, not
            // an error.
            if (lkMessages.isEmpty()) {
                String msg = "Новых квитанций ИЭСс1 не найдено";
                log.warn(msg);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
                return new Result(0, msg);
            }

            log.info("2. Анализ полученных сообщений и отбор входящих сообщений, связанных с ранее отправленным сообщениями.");
            List<LkMessage> suitableMsgs = lkService.selectSuitableMsgs(lkMessages, TpkgOutTypeEnum.LK);
            if (suitableMsgs.isEmpty()) {
                String msg = "Подходящих квитанций ИЭСс1 не найдено";
                log.warn(msg);
                loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());
                return new Result(0, msg);
            } else {
                log.info("Найдено {} подходящих сообщений:{}", suitableMsgs.size(), suitableMsgs);
            }

            List<String> receiveErrorIds = new ArrayList<>();
            // Only ids whose directory reached the storage directory are added here; its size
            // forms the final result text.
            List<String> receivedIds = new ArrayList<>();
            Map<String, File> zips = new HashMap<>();
            Map<String, List<Path>> zipFiles = new HashMap<>();

            log.info("3.Скачивание и распаковка файлов квитаций ИЭСс1 во временную директорию.");
            // Every step for one message sits inside its own try blocks, so any caught exception
            // moves on to the next message.
            for (LkMessage suitableMsg : suitableMsgs) {
                String id = suitableMsg.getId();
                suitableMsg.getCorrelationId();
                try {
                    File downloadedFile = lkService.downloadLkMessageFilesZip(id, lkEpvvConnectionParamsName);
                    // Unpacking runs before the id is put into either map, so a failed unzip
                    // leaves no entry for that id.
                    zipFiles.put(id, unZip(downloadedFile));
                    zips.put(id, downloadedFile);

                    // The zip's parent directory is where unZip extracted the files, so it serves
                    // as the receipt's working directory for status parsing, processing and the
                    // final move.
                    Path receiptTmpDir = downloadedFile.toPath().getParent();

                    try {
                        ReceiptStatus receiptStatus = lkService.getReceiptStatusIgr(suitableMsg.getFiles(), receiptTmpDir);

                        log.info("4. Создание записи о упаковке квитанции (TPKG_IN)");
                        // If status.xml gives no date, the current time is used; otherwise the
                        // value is brought into the system default zone before the TPKG_IN insert.
                        LocalDateTime statusDateTime = receiptStatus.getDateTime() == null ? LocalDateTime.now() :
                                receiptStatus.getDateTime().atZone(ZonedDateTime.now().getZone()).toLocalDateTime();
                        // The TPKG_IN record is created before file processing because
                        // processingIESs1, the storage move and the error marking all need it.
                        TpkgIn tpkgIn = lkService.insertTpkgIn(id, null, null, TpkgTaskEnum.CONVEYOR, statusDateTime.atZone(ZonedDateTime.now().getZone()));

                        List<TpkgInFile> tpkgInFiles = lkService.processingIESs1(suitableMsg.getCorrelationId(), suitableMsg.getTitle(), suitableMsg.getFiles(), tpkgIn, receiptTmpDir);
                        try {
                            lkService.saveReceiptTmpDirToStoreDir(receiptTmpDir, tpkgIn, tpkgInFiles);
                            receivedIds.add(id);
                            String msg = String.format("Обработана квитанция %s ИЭСс1 исходящей упаковки %s.", suitableMsg.getId(), suitableMsg.getCorrelationId());
                            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.EXECUTED.Id());

                        } catch (TpkgInException e) {
                            String msg = String.format("Ошибка переноса временной директории в директорию хранения квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                            log.error(msg,e);
                            loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                            receiveErrorIds.add(id);
                            lkService.setTpkgInSructureError(tpkgIn, 4);
                            lkService.moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        }
                    } catch (JAXBException e) {
                        String msg = String.format("Ошибка чтения/разбора файла status.xml квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                        log.error(msg,e);
                        loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        TpkgIn tpkgIn = lkService.insertTpkgIn(id, null, null, TpkgTaskEnum.CONVEYOR, ZonedDateTime.now());
                        lkService.setTpkgInSructureError(tpkgIn, 4);
                        lkService.moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    } catch (ReceiveTALKReceiptException e) {
                        String msg = String.format("Ошибка обработки квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                        log.error(msg,e);
                        loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        receiveErrorIds.add(id);
                    }
                } catch (PersonalCabinetException | IOException e) {
                    String msg = String.format("Ошибка при скачивании файлов квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                    log.error(msg,e);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    receiveErrorIds.add(id);
                } catch (UnzipException e) {
                    String msg = String.format("Ошибка при разархивации файлов квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                    log.error(msg,e);
                    loggerAPIService.logEvent(actionId, getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    receiveErrorIds.add(id);
                }
            }
            return new Result(0, "Принято " + receivedIds.size() + " квитанций.");
        } catch (GetLkMessagesException e) {
            String msg = String.format("Ошибка при получении информации из ЛК ЕПВВ:%s",e.getMessage());
            log.error(msg,e);
            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Unpacks into the zip's own directory, so the archive and its contents share one temporary
     * folder; the returned list holds the paths of the extracted files.
     */
    private List<Path> unZip(File downloadedFile) throws UnzipException {
        return MyFileUtils.unZipByOS(downloadedFile.toPath(), downloadedFile.toPath().getParent());
    }

}
