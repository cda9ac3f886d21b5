/*
 * Declares the steps that finish a package. The archive and signatures are packed into a matrix
 * file whose Path is returned, then encrypted with or without an explicit matrix path and moved to
 * the store. A combined pack-and-encrypt call and an id-based forceEncrypt are also declared.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.nio.file.Path;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface PrepareTaLkService {
    void packToMatrixAndEncrypt(long operId, TpkgOut tpkgOut) throws CreateTaLkException;

    Path packArchAndSignsToMatrix(TpkgOut tpkgOut) throws CreateTaLkException;

    void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException;

    void encryptTALK(TpkgOut tpkgOut, Path matrixPath) throws EcnryptTALKException;

    /**
     * Unlike the packing and encryption steps, this move declares no checked exception.
     */
    void moveMatrixToStore(long operId, TpkgOut tpkgOut, Path matrixPath);

    Result forceEncrypt(Integer id);
}
