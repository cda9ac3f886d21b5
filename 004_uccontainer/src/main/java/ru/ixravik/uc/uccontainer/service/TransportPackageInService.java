/*
 * Declares the operations on incoming transport packages: picking up new ones from mailboxes,
 * folders, uploaded files or receipts, filtering, counting and deleting them, and serving their
 * files. Most of them return a Result wrapper, while the Net and package download methods return a
 * ResponseEntity instead.
 */
package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.LoadIESException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;

public interface TransportPackageInService {

    Result scanMailboxesAndFolderForNewPackages();

    Result uploadReceipts(MultipartFile[] recepts);

    Result scanFilesForNewPackages(List<String> uploadFiles);

    void unpackReceiptsFromSystemCalalogBackground();

    /**
     * Each array argument narrows the list to a set of allowed values, and offset with limit
     * select one page of it.
     */
    Result getTransportPackageIn(String number,
                                 LocalDateTime[] date,
                                 Integer[] states,
                                 Integer[] packageTypes,
                                 Integer[] receiveMethods,
                                 Integer[] additionalAttributes,
                                 Integer offset, Integer limit);

    /**
     * Has no offset or limit, and takes a product array in the position where the list query takes
     * receiveMethods.
     */
    Result getTransportPackageInCount(
            String number,
            LocalDateTime[] date,
            Integer[] states,
            Integer[] packageTypes,
            Integer[] product,
            Integer[] additionalAttributes);

    Result deleteTransportPackageIn(Collection<Integer> ids);

    Result getTransportPackageInFiles(Integer ID, Integer offset, Integer limit);

    Result getTransportPackageInFilesCount(Integer ID);

    Result openFile(Integer ID);

    ResponseEntity<Object> openFileNet(Integer fileid);

    Result downloadFiles(List<Integer> filesID, String archiveName);

    ResponseEntity<Object> downloadFilesNet(List<Integer> files);

    ResponseEntity<Object> downloadInPackages(List<Integer> reception);

    Result getPackageTasks();

    Result getPackageTypes();

    Result getReceiveMethods();

    Result getPackageStates();


    /**
     * Turns the file at the given path into an Ies1 object or throws the checked LoadIESException,
     * as the Ies2v11 reader below does.
     */
    Ies1 readIES1file(Path ies1) throws LoadIESException;

    Ies2v11 readIES2file(Path ies2) throws LoadIESException;
}
