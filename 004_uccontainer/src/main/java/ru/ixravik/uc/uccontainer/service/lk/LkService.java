/*
 * Declares the operations for fetching LkMessage lists for outgoing packages, downloading a
 * message's files as a zip File, and recording incoming receipts as TpkgIn and TpkgInFile rows.
 * Receipt handling works on a list of unpacked LkFile entries plus the directory holding them. The
 * status XML file is located and read, file and signature presence are checked, file states are
 * updated, and the temporary directory is moved to a store or broken location. Failures surface as
 * the checked exceptions named in each signature.
 */
package ru.ixravik.uc.uccontainer.service.lk;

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
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgTaskEnum;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusIgr;

public interface LkService {
    /**
     * The omitBusy flag is handed to the implementation for deciding which messages to skip. This
     * overload selects by outgoing type and sender id; the next one takes a whole TpkgOut.
     */
    List<LkMessage> getLkMessages(TpkgOutTypeEnum tpkgOutType, String senderId, boolean omitBusy) throws GetLkMessagesException;

    List<LkMessage> getLkMessages(TpkgOut tpkgOut, boolean omitBusy) throws GetLkMessagesException;

    List<LkMessage> selectSuitableMsgsByCorrelationId(List<LkMessage> messagesByCorrelationRegNum, TpkgOutTypeEnum tpkgOutType);

    File downloadLkMessageFilesZip(String msgGuidStr, String outFileName) throws PersonalCabinetException, IOException;

    TpkgInFile insertDataToTpkgInFile(LkMessage lkMessage, String senderId, String receiptFileDir, TpkgTaskEnum tpkgTaskEnum) throws TpkgInException;

    TpkgIn insertTpkgIn(String messageId, String sendorCode, String correlationId, TpkgTaskEnum tpkgTaskEnum,
                               ZonedDateTime sentAt);

    List<TpkgInFile> processingIESs1(String senderId, String receiptFileDir, String messageId,
                                           List<LkFile> unpackFiles, TpkgIn tpkgIn, Path receiptDir) throws ReceiveTALKReceiptException;

    /**
     * JAXBException is declared alongside the receipt exception, so callers must handle XML
     * binding failures as well.
     */
    ReceiptStatusIgr getReceiptStatusIgr(List<LkFile> unpackFiles, Path receiptDir) throws JAXBException, ReceiveTALKReceiptException;

    void setTpkgInSructureError(TpkgIn tpkgIn, int tpkgInId);

    /**
     * Despite its name, the second parameter is the TpkgIn entity, not a numeric id; the same
     * holds for saveReceiptTmpDirToStoreDir.
     */
    void moveReceiptTmpDirToBrokenDir(Path targetDir, TpkgIn tpkgInId);

    String getStatusXmlFileName(List<LkFile> unpackFiles) throws ReceiveTALKReceiptException;

    void updateFilesStateId(List<TpkgInFile> tpkgInFiles, int state);

    boolean checkSigMainFile(List<LkFile> unpackFiles, Path receiptDir) throws ReceiveTALKReceiptException;

    void changeStatus(TpkgInFile tpkgInFile, TpkgOutFile tpkgOutFile);

    void saveReceiptTmpDirToStoreDir(Path tmpTargetDir, TpkgIn tpkgInId, List<TpkgInFile> tpkgInFiles) throws TpkgInException;

    /**
     * Two overloads check a file name against either an LkReceipt or an already unpacked LkFile
     * list. The IESr2 protocol and Esod checks below follow the same pairing.
     */
    boolean checkFileExist(LkReceipt lkReceipt, String fileName) throws ReceiveTALKReceiptException;

    boolean checkFileExist(List<LkFile> files, String fileName) throws ReceiveTALKReceiptException;

    boolean checkIESr2ProtocolReceiptFileAndSigExist(List<LkFile> unpackFiles) throws ReceiveTALKReceiptException;

    boolean checkEsodReceiptFileAndSigExist(List<LkFile> unpackFiles) throws ReceiveTALKReceiptException;

    boolean checkIESr2ProtocolReceiptFileAndSigExist(LkReceipt lkReceipt) throws ReceiveTALKReceiptException;

    boolean checkEsodReceiptFileAndSigExist(LkReceipt lkReceipt) throws ReceiveTALKReceiptException;
}
