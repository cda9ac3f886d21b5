/*
 * Receives IESs1 receipts from the personal cabinet for the conveyor and records them as incoming
 * packages. It fetches the message list and keeps the messages whose correlation id matches an
 * earlier outgoing package. For each kept message it downloads and unzips the archive, parses
 * status.xml, inserts a TpkgIn row and fills the tables from the receipt. It then moves the files
 * to storage and archives the package. A failure on one message is logged and the loop goes on to
 * the next; only an error while getting the messages returns result code 1.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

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
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.lk.LkService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.tpkg.ArchiveService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Spring bean implementing ReceiptsConveyorONFOService; it holds no mutable state, so every call
 * works only on its own local lists and maps.
 */
@Service
public class ReceiptsConveyorONFOServiceImpl implements ReceiptsConveyorONFOService {

    private static final Logger log = LoggerFactory.getLogger(ReceiptsConveyorONFOServiceImpl.class);
    

    /**
     * Used only after a receipt has been moved to storage, to archive the new incoming package.
     */
    private final ArchiveService archiveService;
    /**
     * Does all cabinet access, parsing of receipt files, TpkgIn inserts and directory moves for
     * this flow.
     */
    private final LkService lkService;
    /**
     * Records each outcome against the caller's actionId, as EXECUTED for normal ends and
     * ACTION_ERROR for failures.
     */
    private final LoggerAPIService loggerAPIService;

    @Autowired
    public ReceiptsConveyorONFOServiceImpl(LkService lkService, LoggerAPIService loggerAPIService, ArchiveService archiveService) {
        this.lkService = lkService;
        this.loggerAPIService = loggerAPIService;
        this.archiveService = archiveService;
    }



    /**
     * Passes a null tpkgOut, so messages are selected by connection group rather than for one
     * outgoing package.
     */
    @Override
    public Result receiveIess1(long actionId, String lkEpvvConnectionParamsName) {
        return receiveIess1(actionId, lkEpvvConnectionParamsName, null);
    }

    /**
     * Получение и квитирование квитанций ИЭСс1 из Личного Кабинета
     */
    @Override
    public Result receiveIess1(long actionId, String lkEpvvConnectionParamsName, TpkgOut tpkgOut) {
        log.info("Получение и квитирование квитанций ИЭСс1 из Личного Кабинета");
        try {
            log.info("1.Загрузка квитанций ИЭСс1 из Личного Кабинета");
            // With a tpkgOut, messages are requested for that package; otherwise all LK_CONVEYOR
            // messages for the named connection are requested.
            List<LkMessage> lkMessages = (tpkgOut!=null)?lkService.getLkMessages(tpkgOut, true) :
                    lkService.getLkMessages(TpkgOutTypeEnum.LK_CONVEYOR, lkEpvvConnectionParamsName, true);
            // No messages is not an error: the event is logged as EXECUTED and code 0 is returned.
            if (lkMessages.isEmpty()) {
                String msg = "Новых квитанций ИЭСс1 не найдено";
                log.warn(msg);
                loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                return new Result(0, msg);
            }

            log.info("2. Анализ полученных сообщений и отбор входящих сообщений, связанных с ранее отправленным сообщениями.");
            // Keeps only messages tied by correlation id to earlier LK_CONVEYOR outgoing packages;
            // an empty selection also ends with code 0.
            List<LkMessage> suitableMsgs = lkService.selectSuitableMsgsByCorrelationId(lkMessages, TpkgOutTypeEnum.LK_CONVEYOR);
            if (suitableMsgs.isEmpty()) {
                String msg = "Подходящих квитанций ИЭСс1 не найдено";
                log.warn(msg);
                loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                return new Result(0, msg);
            }
            log.info("Найдено {} подходящих сообщений:{}", suitableMsgs.size(), suitableMsgs);            

            // All four collections are keyed or filled by message id; only the size of receivedIds
            // reaches the result.
            List<String> receiveErrorIds = new ArrayList<>();
            List<String> receivedIds = new ArrayList<>();
            Map<String, File> zips = new HashMap<>();
            Map<String, List<Path>> zipFiles = new HashMap<>();

            log.info("3.Скачивание и распаковка файлов квитаций ИЭСс1 во временную директорию.");
            for (LkMessage suitableMsg : suitableMsgs) {
                String id = suitableMsg.getId();
                String correlationId = suitableMsg.getCorrelationId();
                // Declared outside the try so the unzip error handler can still reach the
                // downloaded archive.
                File downloadedFile = null;
                try {
                    //Получение файла в формате zip с квитанциями ИЭСс1 из ЛК ЕПВВ
                    downloadedFile = lkService.downloadLkMessageFilesZip(id, lkEpvvConnectionParamsName);
                    // Unzipping happens before the archive is stored in zips, so an archive that
                    // fails to unpack gets no entry in either map.
                    zipFiles.put(id, unZip(downloadedFile));
                    zips.put(id, downloadedFile);

                    // The archive's own directory is the receipt's temp directory, because unZip
                    // extracts into it; status.xml and the other files are read from there.
                    Path receiptTmpDir = downloadedFile.toPath().getParent();
                    try {
                        //разбор файла status.xml
                        ReceiptStatus receiptStatus = lkService.getReceiptStatusIgr(suitableMsg.getFiles(), receiptTmpDir);

                        log.info("4. Создание записи о упаковке квитанции (TPKG_IN)");
                        LocalDateTime statusDateTime = (receiptStatus.getDateTime() == null) ? LocalDateTime.now() :
                                receiptStatus.getDateTime().atZone(ZonedDateTime.now().getZone()).toLocalDateTime();
                        // табл.TPKG_IN
                        TpkgIn tpkgIn = lkService.insertTpkgIn(id, null, null,
                                TpkgTaskEnum.CONVEYOR, statusDateTime.atZone(ZonedDateTime.now().getZone()));
                        
                        //Заполнение таблиц БД информацией из квитанции ИЭСс1
                        List<TpkgInFile> tpkgInFiles = lkService.processingIESs1(suitableMsg.getId(), suitableMsg.getCorrelationId(), suitableMsg.getTitle(), suitableMsg.getFiles(), tpkgIn, receiptTmpDir);
                        // Only the storage move is guarded here; a TpkgInException leaves the DB
                        // rows in place, marks the TpkgIn with structure error 4 and moves the
                        // temp directory to the broken directory.
                        try {
                            // перенос из временной папки в папку хранения
                            lkService.saveReceiptTmpDirToStoreDir(receiptTmpDir, tpkgIn, tpkgInFiles);
                            // A message counts as received only once its files are in storage;
                            // archiving runs after the success event is logged.
                            receivedIds.add(id);
                            String msg = String.format("Обработана квитанция %s ИЭСс1 исходящей упаковки %s.", suitableMsg.getId(), suitableMsg.getCorrelationId());
                            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                            archiveService.archTpkgInWhenArchivedTpkgOut(actionId, tpkgIn);
                        } catch (TpkgInException e) {
                            String msg = String.format("Ошибка переноса временной директории в директорию хранения квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                            log.error(msg, e);
                            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                            receiveErrorIds.add(id);
                            lkService.setTpkgInSructureError(tpkgIn, 4);
                            lkService.moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                        }
                    } catch (JAXBException e) {
                        String msg = String.format("Ошибка чтения/разбора файла status.xml квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                        log.error(msg, e);
                        loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        //Создание записи о полученной битой упаковке
                        TpkgIn tpkgIn = lkService.insertTpkgIn(id, null, null,
                                TpkgTaskEnum.CONVEYOR, ZonedDateTime.now());
                        lkService.setTpkgInSructureError(tpkgIn, 4);
                        lkService.moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
                    } catch (ReceiveTALKReceiptException e) {
                        String msg = String.format("Ошибка обработки квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                        log.error(msg, e);
                        loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                        receiveErrorIds.add(id);
                    }
                } catch (PersonalCabinetException | IOException e) {
                    String msg = String.format("Ошибка при скачивании файлов квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                    log.error(msg, e);
                    loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    receiveErrorIds.add(id);
                } catch (UnzipException e) {
                    String msg = String.format("Ошибка при разархивации файлов квитанции %s ИЭСс1 исходящей упаковки %s :%s", suitableMsg.getId(), suitableMsg.getCorrelationId(), e.getMessage());
                    log.error(msg, e);
                    loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    receiveErrorIds.add(id);
                    MyFileUtils.delTempDirWFile(downloadedFile.toPath());
                }
            }
            // Code 0 is returned even when some messages failed. For example, with 3 suitable
            // messages of which one fails to download, the text reports 2 receipts.
            return new Result(0, "Принято "+receivedIds.size()+" квитанций.");
        } catch (GetLkMessagesException e) {
            String msg =  String.format("Ошибка при получении информации из ЛК ЕПВВ:%s", e.getMessage());
            log.error(msg, e);
            loggerAPIService.logEvent(actionId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }
    }

    /**
     * Extracts into the directory that holds the archive and returns the paths of the extracted
     * files; the work is done by MyFileUtils.unZipByOS.
     */
    private List<Path> unZip(File downloadedFile) throws UnzipException {
        return MyFileUtils.unZipByOS(downloadedFile.toPath(), downloadedFile.toPath().getParent());
    }

}
