package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.exception.TpkgOutException;

import java.nio.file.Path;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Operations behind the outgoing package table: lookups, downloads, ready 'ТК' uploads and routes.
 */
public interface TransportPackageOutService {
    // Get info for tabs in tpkg out table
    Result getTransportEnvelopesStatuses();

    Result getPackageTypes();

    Result getPackageOptions();

    Result getReportSources();

    Result getPackageTasks();

    Result getDispatchMethods();

    // Unchecked packages are packaging into one zip file
    // Checked packages are packaging by one package in a zip file
    ResponseEntity<Object> downloadOutPackage(List<Integer> ids);

    //Returns ready 'ТК'
    Result uploadReadyTK(MultipartFile[] multipartFiles);

    //Returns ready 'ТК'
    Result uploadReadyTK(List<java.nio.file.Path> paths);

    /**
     * Overloads of uploadReadyTK take the same 'ТК' either as GUI uploads or as paths already on
     * disk.
     */
    Result getSendPath();
    ResponseEntity<Object> downloadFilesNet(Integer[] expId);

    public Iterable<PCRoutes> getPCRoutes();

    /**
     * Narrows the routes to one package type; the no-argument overload returns all of them.
     */
    public Iterable<PCRoutes> getPCRoutes(Integer pack_type_id);

    public Iterable<TpkgOutFileState> getTpkgOutFileStates();

    /** Доступ к новой упаковке: пользователям с доступом к ее отчетам, иначе текущему пользователю. */
    void addUsersAccessToTpkgOut(Integer tpkgOutId) throws TpkgOutException;
}
