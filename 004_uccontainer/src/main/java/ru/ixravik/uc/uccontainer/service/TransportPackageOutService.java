/*
 * Declares the operations on outgoing transport envelopes: filtering, counting and deleting them,
 * building them from stored or uploaded files, sending them to a disk path and downloading them.
 * Unlike the incoming side, its filters arrive as String arrays with a single date.
 */
package ru.ixravik.uc.uccontainer.service;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface TransportPackageOutService {


    Result getTransportEnvelopes(
            String id,
            String[] packageTypes,
            LocalDateTime date,
            String[] packageStates,
            String[] additionalAttributes,
            Integer offset, Integer limit);

    Result getTransportEnvelopesCount(
            String id,
            String[] packageTypes, LocalDateTime date,
            String[] packageStates,
            String[] productCodes);

    Result deleteTransportEnvelope(Integer[] envelopesID);

    Result checkParameters(Integer[] files, Integer route);

    Result getTransportEnvelopesStatuses();

    Result getPackageTypes();

    Result getPackageOptions();

    Result getReportSources();

    Result getTransportEnvelopeFiles(Integer ID, Integer offset, Integer limit);

    Result getTransportEnvelopeFilesCount(Integer ID);

    /**
     * The three package methods differ in their source: file ids from the database, the same with
     * only a route and user, or uploaded multipart files.
     */
    Result packageFromDataBase(Integer[] files, int oiv, String user, String[] addattr, Integer route);

    Result packageFromDbFromPlugin(Integer[] files, int route, String user);

    Result packageFromDisk(MultipartFile[] files, int oiv, String user, String[] addattr, int route);

    Result sendingViaDisk(List<Integer> transportEnvelopes, String path);

    ResponseEntity<Object> downloadOutPackage(List<Integer> packageID);

    Result getSendPath();

    Result downloadFiles(Integer[] packagesId, String archiveName);

    ResponseEntity<Object> downloadFilesNet(Integer[] packagesId);

    /**
     * Returns the routes directly as an Iterable rather than wrapped in a Result.
     */
    Iterable<PCRoutes> getPCRoutes();
}
