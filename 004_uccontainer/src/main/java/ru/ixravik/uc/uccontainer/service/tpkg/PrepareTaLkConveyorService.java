/*
 * Declares the conveyor flow for building packages. One method builds from uploaded files, with
 * per-file encryption flags, a signing algorithm and container ids, and reports through a Result.
 * The other processes a single database report for the given role ids.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface PrepareTaLkConveyorService {
    Result createTaLkFromDisk(MultipartFile[] multipartFiles, boolean[] isEncrypt, int signAlgo, boolean multiRecipientEncrypt, Long organizationId, Integer[] cryptoproContainerIds);
    /**
     * Unlike the upload method, this one reports failures as checked exceptions rather than inside
     * a Result, and returns an Integer.
     */
    Integer processOneOesFromDb(long operId, Report report, Integer[] rolesId, Long organizationId, boolean withoutSign, boolean withoutSignAndEncrypt) throws CreateTaLkException, CreateTaLkNoSignException, CreateTaLkNoSignOrEcryptException;
}
