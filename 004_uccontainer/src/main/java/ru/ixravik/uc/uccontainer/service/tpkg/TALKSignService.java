/*
 * Declares the signing operations for outgoing packages. Most methods identify a package by an
 * Integer tpkgOutId and a role by a signTypeRoleId, and they report their outcome through Result
 * rather than exceptions. sign, addSigns, checkSignerRole, getUsersForSign, signFile, getHashFile
 * and getHash declare checked exceptions instead.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javassist.NotFoundException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.UserAssignTpkgOutSignDto;

public interface TALKSignService {

    TpkgOut sign(long userid, TpkgOut newTpkgOut) throws CreateTaLkNoSignException, CreateTaLkException;

    void addSigns(TpkgOut tpkgOut, Integer[] signTypeRoleIds) throws SignOptionException, CreateTaLkException;

    void saveInfoAboutAllRequiredSigners(Integer[] signTypeRoleIds, Integer tpkgOutId);

    /**
     * The three upload methods take the same signature as a multipart file, a String or raw bytes,
     * and each returns a Result.
     */
    Result uploadSignAsFile(Integer signTypeRoleId, Integer tpkgOutId, MultipartFile sign);

    Result uploadSignAsString(Integer signTypeRoleId, Integer tpkgOutId, String sign);

    Result uploadSignAsArrayOfBytes(Integer signTypeRoleId, Integer tpkgOutId, byte[] sign);

    /**
     * Both getFioFromSign overloads return Optional, so an absent value is an expected outcome
     * rather than an error.
     */
    Optional<String> getFioFromSign(byte[] sign);

    Optional<String> getFioFromSign(Path fileName);

    Result putSignRoles(Integer tpkgOutId, Integer signTypeRoleId);

    /**
     * putSignRoles accepts a single role or an array of roles with Integer ids, while deleteSigns
     * takes Long role ids.
     */
    Result putSignRoles(Integer tpkgOutId, Integer[] signTypeRoleIds);

    Result deleteSigns(Integer tpkgOutId, Long[] signTypeRoleIds);

    Result checkSignerRole(Integer tpkgOutId, Integer signTypeRoleId) throws InputParameterException;

    Result getSigns(Integer tpkgOutId);

    Result putUserToSign(Integer tpkgOutId, Long signTypeRoleId, Long userId, String comment);

    List<UserAssignTpkgOutSignDto> getUsersForSign(Integer tpkgOutId, Long signTypeRoleId) throws InputParameterException;

    Path signFile(Path fileHash, String thumbprint) throws SignFileException;

    /**
     * NotFoundException here is the javassist type imported above.
     */
    ResponseEntity<Object> getHashFile(Integer tpkgOutId, String fileNameXlsCheckedZip) throws CryptoCPException, NotFoundException;

    String getHash(Integer tpkgOutId, String fileName) throws NotFoundException, CryptoCPException;
}
