/*
 * Declares the personal cabinet operations the container relies on. Most return a Result, while
 * message listing, retrieval and download methods return lists, files or nothing and throw checked
 * exceptions. Several names are overloaded: getMessages accepts its period as LocalDateTime,
 * ZonedDateTime or String, with or without a guid; getMessage either returns a Result or writes
 * into a destination file; sendTaLk optionally takes a guid.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.GetReceiptFileException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface PersonalCabinetService {

    Result getStatuses();

    Result sendMessage(TpkgOut tpkg, String method, File dir, String guid);
    Result sendTaLk(Integer[] ids, String profile, String taNumber);
    /**
     * These list overloads differ only in the type of the from and to bounds and in the optional
     * guid; all of them report failure through GetLkMessagesException.
     */
    List<LkMessage> getMessages(String method, LocalDateTime from, LocalDateTime to, String guid) throws GetLkMessagesException;
    List<LkMessage> getMessages(String method, ZonedDateTime from, ZonedDateTime to) throws GetLkMessagesException;
    List<LkMessage> getMessages(String method, LocalDateTime from, LocalDateTime to) throws GetLkMessagesException;
    List<LkMessage> getMessages(String method, String from, String to) throws GetLkMessagesException;

    List<LkMessage> getMessages(String method, String from, String to, String guid) throws GetLkMessagesException;

    /**
     * Unlike the list overloads, this paged form takes offset, limit, sort and order, returns a
     * Result and declares no checked exception.
     */
    Result getMessages(String method, String from, String to, Integer offset, Integer limit, String sort, String order);

    Result getMessage(String guid);
    LkMessage getLkMessageByGuid(String method,String guid) throws GetLkMessagesException;
    /**
     * These file variants return nothing and report failure through PersonalCabinetException; the
     * second also takes a type.
     */
    void getMessage(String guid, File dst) throws PersonalCabinetException;
    void getMessage(String guid, File dst, String type) throws PersonalCabinetException;
    Result getReceipts(String guid);
    Result verifySign(String data, String sign);
    void getReceiptFile(String profile, String dateFrom, String dateTo, File signDir, String guid) throws GetReceiptFileException;
    /**
     * The only method here that declares both PersonalCabinetException and IOException.
     */
    File downloadLkMessageFileZip(String guid, String fileName) throws PersonalCabinetException, IOException;
    List<LkMessage> getMessages(String method, String guid) throws GetLkMessagesException;

    /**
     * Takes a message list plus a period and returns a list of the same element type.
     */
    List<LkMessage> removeRecivedMessagesByGuid(List<LkMessage> messages,LocalDateTime from, LocalDateTime to);
    Result receiveMessages(List<LkMessage> packages, Integer packagesLimit, Integer selected, String dirName,
                           String exAction);
    /**
     * The only method that declares PluginSkziRequestException; it takes the period, limit, start,
     * profile and taNumber, plus onePackage and detailed as strings.
     */
    Result receiveFromLK(LocalDateTime from, LocalDateTime to, Integer receiveLimit, Integer receiveStart, String profile, String taNumber,
                         String onePackage, String detailed) throws PluginSkziRequestException;
    Result sendTaLk(Integer[] ids, String profile, String taNumber, String guid);
    void updateSendedTpkgOutAndFiles(TpkgOut tpkg, LocalDateTime sendTime);

    /** Шифрование ТА, которому оно требуется, и отправка в ЛК. */
    Result forceEncryptAndSend(Integer taId, String subject, String routeOut);
}
