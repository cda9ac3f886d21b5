/*
 * Declares operations on outgoing transport packages: creating them from a directory with a path
 * list or from uploaded multipart files, listing, sending, encrypting, packing and attaching inner
 * files. Several operations come in pairs. One form returns Object or a DTO and declares many
 * checked exceptions; a companion ending in Result returns Result and declares at most
 * PluginSkziRequestException.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import javassist.NotFoundException;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantReadFileException;
import ru.ixravik.uc.uccontainer.exception.CryptoApiServiceException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.MyFileUtilsException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToDirException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutFatalZipException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutZipException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutApiDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;

public interface TpkgOutAPIService {
    /**
     * The four addTpkgOut overloads differ only in their file source: a target directory alone, a
     * directory plus explicit paths, one multipart file, or a main multipart file plus inner
     * files.
     */
    Result addTpkgOut(TpkgOutApiDto tpkgOutDto, String targetDirectory) throws InputParameterException, CantReadFileException;
    Result addTpkgOut(TpkgOutApiDto tpkgOutDto, String targetDirectory, List<Path> files) throws InputParameterException, CantReadFileException;
    Result addTpkgOut(TpkgOutApiDto tpkgOutApiDto, MultipartFile file) throws InputParameterException, CantReadFileException;
    Result addTpkgOut(TpkgOutApiDto tpkgOutDto, MultipartFile file, MultipartFile[] innerFiles) throws CantReadFileException, InputParameterException;

    Result getTpkgOutApiDtoList(String name, LocalDateTime dateFrom, LocalDateTime dateTo);

    /**
     * The five-argument send overload adds filterPath. isEncrypted is passed as a String here,
     * while packTpkgOut takes it as Integer.
     */
    Result send(Integer tpkgOutId, Integer receiverId, String senderCode, String isEncrypted);
    Result send(Integer tpkgOutId, Integer receiverId, String senderCode, String isEncrypted, String filterPath);

    Result encryptTpkgOut(Integer tpkgOutId);

    /**
     * Combines adding and sending; the two overloads mirror the directory-based and
     * multipart-based forms of addTpkgOut.
     */
    Result addAndSendTpkgOut(TpkgOutApiDto tpkgOutApiDto, String targetDirectory, List<Path> files)
            throws CantReadFileException, InputParameterException;

    Result addAndSendTpkgOut(TpkgOutApiDto tpkgOutApiDto, MultipartFile file, MultipartFile[] files)
            throws CantReadFileException, InputParameterException;

    /**
     * Takes the entity rather than an id and returns the packed DTO, declaring separate exceptions
     * for zip failures and fatal zip failures.
     */
    TpkgOutApiDto packTpkgOut(TpkgOut tpkgOut, Integer isEncrypted) throws NotFoundException, TpkgOutException, TpkgOutFatalZipException, TpkgOutZipException;

    Result createTpkgOutAndSend(TpkgOutApiDto tpkgOutApiDto, MultipartFile[] files, String isEncrypted) throws PluginSkziRequestException;

    /**
     * Declared to return Object; createTpkgOutResult takes the same arguments and returns Result.
     */
    Object createTpkgOut(TpkgOutApiDto tpkgOutApiDto, MultipartFile[] files) throws InputParameterException, SaveMultipartFilesToDirException, IOException, TpkgOutException, MyFileUtilsException, CryptoApiServiceException, PluginSkziRequestException, TpkgOutInsertException;

    Result createTpkgOutResult(TpkgOutApiDto tpkgOutApiDto, MultipartFile[] files) throws PluginSkziRequestException;

    /**
     * Package ids here are Long, while send and encryptTpkgOut take Integer.
     */
    TpkgOutApiDto getTpkgOutApiDto(Long tpkgOutId) throws NotFoundException;

    /**
     * addInnerFilesResult takes the same arguments and returns Result instead of Object.
     */
    Object addInnerFiles(Long tpkgOutId, TpkgOutFileApiDto[] tpkgOutFileApiDtos, MultipartFile[] files) throws NotFoundException, InputParameterException, TpkgOutException, IOException, SaveMultipartFilesToDirException, CryptoApiServiceException, PluginSkziRequestException;

    Result addInnerFilesResult(Long tpkgOutId, TpkgOutFileApiDto[] tpkgOutFileApiDtos, MultipartFile[] files) throws PluginSkziRequestException;

    Result packTpkgOutResult(Long tpkgOutId, Integer isEncrypted);

    /**
     * Takes the same sender arguments as the five-argument send, plus the package id as Long.
     */
    Result packTpkgOutAndSendResult(Long tpkgOutId, Integer receiverId, String senderCode, String senderIsEncrypted, String filterPath);
}
