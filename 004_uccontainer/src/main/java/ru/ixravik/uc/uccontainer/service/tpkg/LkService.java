/*
 * Declares a service contract for message-based incoming packages: fetching LkMessage lists by
 * out-type and sender, filtering them, downloading a message's files, and recording them as TpkgIn
 * and TpkgInFile rows. The TpkgIn returned by insertTpkgIn is the handle the later methods take,
 * including processingIESs1, the structure-error marker and the broken or store directory moves.
 * Receipt checks come in overloads that accept either an LkReceipt or a raw LkFile list.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;

import javax.xml.bind.JAXBException;

import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.ReceiveTALKReceiptException;
import ru.ixravik.uc.uccontainer.exception.TpkgInException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusIgr;

public interface LkService {
    /**
     * GetLkMessagesException is the only checked failure; the result has the same type as the
     * input of selectSuitableMsgs.
     */
    List<LkMessage> getLkMessages(TpkgOutTypeEnum type, String emailFrom) throws GetLkMessagesException;
    /**
     * Declares no checked exception, so callers can filter a fetched list without a try block.
     */
    List<LkMessage> selectSuitableMsgs(List<LkMessage> lkMessages, TpkgOutTypeEnum tpkgOutType);
    /**
     * Both PersonalCabinetException and IOException are declared, so callers must handle the
     * download step and the file step separately or together.
     */
    File downloadLkMessageFilesZip(String messageId, String emailFrom) throws PersonalCabinetException, IOException;

    TpkgInFile insertDataToTpkgInFile(LkMessage lkMessage,
                                      String unzipDir,
                                      String fileName,
                                      TpkgTaskEnum typeReceipt) throws TpkgInException;

    /**
     * Unlike insertDataToTpkgInFile, no checked exception is declared here.
     */
    TpkgIn insertTpkgIn(String emailFrom,
                        String messageId,
                        String originFileName,
                        TpkgTaskEnum tpkgTask,
                        ZonedDateTime messageDatetime);

    /**
     * The returned TpkgInFile list fits updateFilesStateId and saveReceiptTmpDirToStoreDir.
     */
    List<TpkgInFile> processingIESs1(String esh,
                                     String smev3MessageXmlFileName,
                                     List<LkFile> messageFiles,
                                     TpkgIn tpkgIn,
                                     Path dst) throws ReceiveTALKReceiptException;

    /**
     * JAXBException is checked, so XML parse errors reach the caller alongside
     * ReceiveTALKReceiptException.
     */
    ReceiptStatusIgr getReceiptStatusIgr(List<LkFile> messageFiles, Path statusDstPath) throws JAXBException, ReceiveTALKReceiptException;

    void setTpkgInSructureError(TpkgIn tpkgIn, int tpkgInFileCount);

    void moveReceiptTmpDirToBrokenDir(Path dst, TpkgIn tpkgIn);

    String getStatusXmlFileName(List<LkFile> messageFiles) throws ReceiveTALKReceiptException;

    void updateFilesStateId(List<TpkgInFile> tpkgInFiles, int stateId);

    boolean checkSigMainFile(List<LkFile> files, Path statusDstPath) throws ReceiveTALKReceiptException;

    void changeStatus(TpkgInFile tpkgInFile, TpkgOutFile tpkgOutFile);

    void saveReceiptTmpDirToStoreDir(Path dst, TpkgIn tpkgIn, List<TpkgInFile> smevTpkgInFiles) throws TpkgInException;

    boolean checkFileExist(LkReceipt lkReceipt, String filePattern) throws ReceiveTALKReceiptException;

    boolean checkFileExist(List<LkFile> files, String filePattern) throws ReceiveTALKReceiptException;

    boolean checkIESr2ProtocolReceiptFileAndSigExist(LkReceipt lkReceipt) throws ReceiveTALKReceiptException;

    boolean checkEsodReceiptFileAndSigExist(LkReceipt lkReceipt) throws ReceiveTALKReceiptException;

    boolean checkIESr2ProtocolReceiptFileAndSigExist(List<LkFile> files) throws ReceiveTALKReceiptException;

    boolean checkEsodReceiptFileAndSigExist(List<LkFile> files) throws ReceiveTALKReceiptException;
}
