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

/**
 * Crypto operations on uploaded or on-disk files. Most return a ResponseEntity to send as the HTTP
 * reply.
 */
public interface CryptoAPIService {
    ResponseEntity<Object> encrypt(String certName, MultipartFile file, String fileName, String[] recipientNames, boolean withSign)
                throws SaveMultipartFilesToTmpDirException, InputParameterException ;

    ResponseEntity<Object> decrypt(String certName, MultipartFile file, String fileName)
                throws SaveMultipartFilesToTmpDirException, InputParameterException ;

    ResponseEntity<Object> signed(String certName, MultipartFile file, String fileName)
                throws SaveMultipartFilesToTmpDirException, InputParameterException;

    ResponseEntity<Object> unsigned(String certName,  MultipartFile file, String fileName)
                throws SaveMultipartFilesToTmpDirException, InputParameterException;

    /**
     * Returns a Result rather than a ResponseEntity, and may also throw
     * PluginSkziRequestException.
     */
    Result verify(String certName,  MultipartFile file, String fileName)
        throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException;

    ResponseEntity<Object> cryptoOrdersTpkgInFiles(String authSertName, MultipartFile tpkgFile,
        List<CryptoOrder> cryptoOrders)
            throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException;

    /**
     * Same operation on a file already on disk, yet it still declares the multipart save
     * exception.
     */
    ResponseEntity<Object> cryptoOrdersTpkgInFiles(String authSertName, Path inputPath, List<CryptoOrder> orders)
            throws SaveMultipartFilesToTmpDirException, InputParameterException, PluginSkziRequestException;
        
    Result thumbprint(MultipartFile file) throws SaveMultipartFilesToTmpDirException;

    /**
     * The path-based variants skip the upload step and declare only InputParameterException.
     */
    ResponseEntity<Object> signedByFilePath(String certName, String fileAbsolutePath,
    String fileName) throws InputParameterException;

    /**
     * Boxed Boolean here, while encrypt takes a primitive withSign.
     */
    ResponseEntity<Object> encryptByFilePath(String certName, String fileAbsolutePath,
        String fileName, String recipientCertName[], Boolean minusSign) throws InputParameterException;

    /**
     * Returns a Path instead of a ResponseEntity. Failures surface as checked exceptions.
     */
    public Path cryptoOrdersTpkgOutFile(Path inputFileTpkg, Path outDir, TpkgOutFileApiDto item)
            throws CryptoApiServiceException, PluginSkziRequestException;
}
