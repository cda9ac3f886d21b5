/*
 * Declares the cryptographic operations of the API layer: encrypt, decrypt, sign, remove a
 * signature, verify, thumbprint and processing of tpkg files by a list of CryptoOrder items. Most
 * calls take an skzi selector, the input as an uploaded MultipartFile or a file path, and a key
 * name. The upload-based methods declare SaveMultipartFilesToTmpDirException, while
 * signedByFilePath and encryptByFilePath declare only InputParameterException.
 */
package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CryptoApiServiceException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptoOrder;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgOutFileApiDto;

public interface CryptoAPIService {
    /**
     * recipientsCertificates is an array, so several recipients can be named in one call; gzip is
     * a primitive here and cannot be null.
     */
    ResponseEntity<Object> encrypt(String skzi, MultipartFile file, String keyName, String[] recipientsCertificates, boolean gzip)
                throws SaveMultipartFilesToTmpDirException, InputParameterException ;

    ResponseEntity<Object> decrypt(String skzi, MultipartFile file, String keyName)
                throws SaveMultipartFilesToTmpDirException, InputParameterException ;

    ResponseEntity<Object> signed(String skzi, MultipartFile file, String keyName)
                throws SaveMultipartFilesToTmpDirException, InputParameterException;

    ResponseEntity<Object> unsigned(String skzi,  MultipartFile file, String keyName)
                throws SaveMultipartFilesToTmpDirException, InputParameterException;

    /**
     * verify and thumbprint return a Result rather than a ResponseEntity, and verify also declares
     * PluginSkziRequestException.
     */
    Result verify(String skzi,  MultipartFile file, String keyName)
        throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException;

    ResponseEntity<Object> cryptoOrdersTpkgInFiles(String skzi, MultipartFile tpkgFile,
        List<CryptoOrder> cryptoOrders)
            throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException;

    /**
     * This overload reads the tpkg input from a Path instead of an upload, yet declares the same
     * three exceptions as the MultipartFile one.
     */
    ResponseEntity<Object> cryptoOrdersTpkgInFiles(String skzi, Path inputPath, List<CryptoOrder> orders)
            throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException;
        
    Result thumbprint(MultipartFile file) throws SaveMultipartFilesToTmpDirException;

    ResponseEntity<Object> signedByFilePath(String skzi, String fileAbsolutePath,
    String keyName) throws InputParameterException;

    /**
     * Boxed Boolean here, while encrypt takes a primitive gzip.
     */
    ResponseEntity<Object> encryptByFilePath(String skzi, String fileAbsolutePath,
        String keyName, String recipientsCertificates[], Boolean gzip) throws InputParameterException;

    /**
     * Unlike the other operations, this one returns the Path of the produced file, takes the
     * output directory explicitly and declares CryptoApiServiceException.
     */
    public Path cryptoOrdersTpkgOutFile(Path inputFileTpkg, Path outDir, TpkgOutFileApiDto item)
            throws CryptoApiServiceException, PluginSkziRequestException;
}
