package ru.ixravik.uc.uccontainer.service.tpkg;

import java.util.Collection;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Receipts reach tpkg_in from catalogs, from mail or from GUI upload, and each entry point reports
 * through a Result.
 */
public interface TransportPackageInService {
    // Unpack packages, create record in tpkg_in and it's payload in tpkg_in_file
    Result unpackReceiptsFromCatalogs();

    // Receive receipts from Mail
    Result receiveAndUnpackReceiptsFromMail();

    // Upload receipts from gui
    Result uploadReceipts(MultipartFile[] files);

    // Scan for new packages
    Result scanFilesForNewPackages(List<String> paths);

    // Scheduler to unpack receipts from fs for receiving
    void unpackReceiptsFromSystemCalalogBackground();

    // Delete incoming package
    Result deleteTransportPackageIn(Collection<Integer> Ids);

    // Get info for tabs in tpkg in table
    Result getPackageTasks();

    /**
     * Lookup lists for the incoming table, served next to getPackageTasks.
     */
    Result getPackageTypes();

    Result getReceiveMethods();

    Result getPackageStates();

}
