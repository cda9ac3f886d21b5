package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Builds outgoing TALK packages: packing, signing, TMatrix assembly, encryption and handoff to the
 * conveyor.
 */
public interface PrepareTaLkService {

    /**
     * The disk variant takes uploaded files plus a per-file flags array. Mode, archive, signPathId
     * and signOptions come in the same order as in createTaLkFromDb.
     */
    Result createTaLkFromDisk(MultipartFile[] files, final boolean[] flags, final int mode, boolean archive,
            Long signPathId, Integer[] signOptions);

    /**
     * Builds from stored file ids. needAddSigns is only offered on this variant.
     */
    Result createTaLkFromDb(Long[] fileIds, final int mode, boolean archive, Long signPathId, Integer[] signOptions,
            boolean needAddSigns);

    /**
     * Takes existing file ids and returns its outcome as a Result.
     */
    Result additionalPackaging(Integer[] fileIds);

    /**
     * <p>
     * merges packed ARCH file and packed file with signs into TMatrix, encrypts it
     * (if needed)
     * and sets it ready (or error) for send to conveyor
     * </p>
     *
     * @param tpkgOutId идентификатор записи в БД с tpkg_out
     * @param tpkgOut значение записи в БД с tpkg_out
     * @throws CreateTaLkException наступает в случае возникновения ошибок
     */
    void packToMatrixAndEncrypt(long tpkgOutId, TpkgOut tpkgOut) throws CreateTaLkException;

    /**
     * Убирает префикс из имени файла перед передачей в конвейер.
     * <p>
     * Было 1+P5030545.JPG.ARCH, станет P5030545.JPG.ARCH
     * </p>
     */
    void removePrefixFromFileNameForConveyor(TpkgOut tpkgOut);

    /**
     * <p>
     * Имя файла для конвейера без лишнего префикса 1+
     * </p>
     *
     * @param tpkgOut значение записи в БД с tpkg_out
     * @return имя самого файла
     */
    String getFileNameForConveyor(TpkgOut tpkgOut);

    /**
     * <p>
     * merges packed ARCH file and packed file with signs into TMatrix
     * Переносит ARCH-файл, подписи и другие файлы, в том числе
     * основной файл в TMatrix.
     * </p>
     *
     * @param tpkgOut значение записи в БД с tpkg_out
     * @return файл TMatrix
     * @throws CreateTaLkException наступает в случае возникновения ошибок
     */
    Path packArchAndSignsToMatrix(TpkgOut tpkgOut) throws CreateTaLkException;

    /**
     * Переносит ARCH-файл и подписи в ZIP-архив. ZIP-архив переносится
     * в TMatrix.
     *
     * @param tmatrix - TMatrix файл
     * @param tpkgOut - запись в таблице tpkg_out
     * @return Возвращает полученный TMatrix файл
     * @throws IOException ошибка ввода/вывода
     * @throws CreateTaLkException наступает в случае возникновения ошибок
     */
    Path packArchAndSignsToMatrixZip(Path tmatrix, TpkgOut tpkgOut) throws IOException, CreateTaLkException;

    /**
     * <p>
     * Шифрует файл и заносит его в БД, сигнализирует системе конвейер о готовности файла
     * </p>
     *
     * @param tpkgOut значение записи в БД с tpkg_out
     *
     * @throws EcnryptTALKException бросается в случае возникновения разных проблем
     */
    void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException;

    /**
     * Принудительное шифрование TMatrix-файла, соответствующего сущности. Шифруется последняя версия файла из
     * tpkg_out_files.
     * Во многом аналогично {@link #packToMatrixAndEncrypt(long, TpkgOut)}
     * 
     * @param fileInHouseId
     *
     * @return json в {@link Result}
     */
    Result forceEncrypt(Integer fileInHouseId);

    /**
     * Выставляет статус и сохраняет в БД
     */
    void setStatus(TpkgOut tpkgOut, TpkgOutStateEnum stTALK);

    /**
     * Шифрует TALK.
     *
     * @param tpkgOut значение записи в БД с tpkg_out
     * @param matrix файл TMatrix
     * @throws EcnryptTALKException бросается в случае возникновения разных проблем
     */
    void encryptTALK(TpkgOut tpkgOut, Path matrix) throws EcnryptTALKException;

    /**
     * Переносит файл TMatrix в хранилище.
     */
    void moveMatrixToStore(long tpkgOutId, TpkgOut tpkgOut, Path matrixFile);
}
