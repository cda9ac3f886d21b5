/*
 * Turns an outgoing package whose state is NEED_ENCRYPT into an encrypted file in its storage
 * directory. The archive and its signatures are packed into a nested zip ("matrix"), encrypted
 * with CryptoPro for the sender certificate plus every configured receiver certificate, and the
 * encrypted file is moved next to the original. The package row is then updated to FORMED with the
 * encrypted file name, a notification is sent, and the plain matrix and leftover signature, xml
 * and hash files are cleared from the directory. The pipeline can be started with an already
 * loaded package, or forced from an id with its own logged operation that returns a Result.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Builds the outgoing package matrix (the archive plus its signatures), encrypts it for the
 * receivers, stores the result and marks the package FORMED. The bean has its own name, because
 * service.PrepareTaLkServiceImpl (the TA preparation from the report register) has the same
 * simple name.
 */
@Service("tpkgPrepareTaLkServiceImpl")
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final TpkgOutSignRepo tpkgOutSignRepo;

    private final TpkgOutService tpkgOutService;

    private final ProfileDBService profileDBService;

    private final MassMailNotificationService massMailNotificationService;

    /**
     * Looks packages up by id, returning null when none is found, and persists updates.
     */
    private final TpkgOutRepo tpkgOutRepo;

    /**
     * Used only to re-read a package by id before encryption; its lookup returns an Optional.
     */
    private final TpkgOutRepoCrud tpkgOutRepoCrud;

    private final AppSettingsService appSettingsService;

    private final LoggerAPIService loggerAPIService;

    private final ConfigProperties configProperties;

    @Override
    public void packToMatrixAndEncrypt(long operId, TpkgOut tpkgOut) throws CreateTaLkException {
        // Objects.equals makes a null state simply not match. Any state other than NEED_ENCRYPT
        // makes the method return without doing or logging anything.
        if (Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.", EventStates.EXECUTED.Id());
            try {
                // The order matters: the matrix must exist before encryption, and
                // moveMatrixToStore deletes the matrix's temporary directory, so it must run last.
                Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);
                encryptTALK(tpkgOut, matrixFilePath);
                moveMatrixToStore(operId, tpkgOut, matrixFilePath);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Шифрование ТА не выполненно: " + e.getMessage(), EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                // The cause is not passed on; only its message survives in the new exception.
                throw new CreateTaLkException(e.getMessage());
            }
        }
    }

    @Override
    public Path packArchAndSignsToMatrix(TpkgOut tpkgOut) throws CreateTaLkException {
        log.info("start pack matrix");
        if (tpkgOut == null) {
            throw new CreateTaLkException("Упаковка ТА ЛК не выполненно: ТАЛК не задан");
        }
        if (!tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            TpkgOutStateEnum tpkgOutStateEnum = TpkgOutStateEnum.getById(tpkgOut.getStateId());
            // An id with no matching enum value still gets a readable message that includes the
            // raw id.
            String stateName = tpkgOutStateEnum == null ? "статус не определен - " + tpkgOut.getStateId() : tpkgOutStateEnum.getName();
            throw new CreateTaLkException("Статус ТАЛК не предполагает его архивирования для последующего шифрования:" + stateName);
        }
        try {
            // The inner archive is found as storage root / dirName / fileName. For example, root
            // "/data", dirName "p1" and fileName "ta.zip" give "/data/p1/ta.zip".
            Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
            Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());
            // The returned path points at the matrix built by PrepareTalkUtils. Its parent
            // directory is treated as disposable by moveMatrixToStore.
            Path matrixFilePath = PrepareTalkUtils.packArchAndSignsToMatrixZip(innerZipFile, tpkgOut);
            log.info("finish pack matrix");
            return matrixFilePath;
        } catch (IOException e) {
            log.error("error pack matrix", e);
            throw new CreateTaLkException("Упаковка ТА ЛК в архив для шифрования (матрешку) не выполненно. " + e.getMessage(), e);
        }
    }

    @Override
    public void encryptTALK(TpkgOut tpkgOut,Path matrixFilePath) throws EcnryptTALKException {
        log.info("encrypt TALK start");
        if (tpkgOut == null) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }
        //перечитываем тпкг
        Optional<TpkgOut> tpkgOutOptional = tpkgOutRepoCrud.findById(tpkgOut.getId());
        if (tpkgOutOptional.isPresent()) {
            // Only the local variable is replaced. The caller's object keeps its old state and
            // file name.
            tpkgOut = tpkgOutOptional.get();
            if (!Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
                throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
            }
            Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
            //шифруем файл
            Path encryptedTALK = encryptFileTALK(matrixFilePath);
            //перемещаем зашифрованную упаковку в директорию хранения
            String encryptedFileName = encryptedTALK.getFileName().toString();
            // The encrypted file takes the matrix name plus ".enc" and lands in the package's
            // storage directory. For example, "m.zip" becomes "/data/p1/m.zip.enc".
            Path encryptedTALKinStore = Path.of(taLkDirFullPath.toString(), encryptedFileName);
            try {
                // REPLACE_EXISTING lets a repeated run overwrite an encrypted file left by an
                // earlier attempt.
                Files.move(encryptedTALK, encryptedTALKinStore, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // A failed move stops before the state update, so the package stays NEED_ENCRYPT
                // and can be encrypted again.
                throw new EcnryptTALKException("Ошибка переноса зашифрованной упаковки в директорию хранения:" + e.getMessage());
            }
            //обновляем статус тпкга
            tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
            tpkgOut.setFileName(encryptedFileName);
            tpkgOutRepo.update(tpkgOut);
            //рассылаем уведомление
            massMailNotificationService.notifyTpkgOut(tpkgOut, null);
            log.info("encrypt TALK finished.");
        } else {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: не найдена упаковка id=" + tpkgOut.getId());
        }
    }


    @Override
    public void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException {
        log.info("encrypt TALK start");
        if (tpkgOut == null) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }
        if (!Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }
        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());
        Path encryptedTALK = encryptFileTALK(innerZipFile);
        tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
        tpkgOut.setFileName(encryptedTALK.getFileName().toString());
        tpkgOutRepo.update(tpkgOut);
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);
        log.info("encrypt TALK finished.");
    }

    /**
     * The output path is always the input path plus ".enc". All receiver certificate paths are
     * validated before anything is encrypted, so one bad setting fails the whole call without
     * producing a file.
     */
    private Path encryptFileTALK(Path signedTALK) throws EcnryptTALKException {
        log.info("start encrypt talk");
        File encryptedFile = new File(signedTALK.toString() + ".enc");
        File publicCertificate = null;
        try {
            // The sender's own public certificate is looked up first. A ProfileException is
            // wrapped, so callers only see EcnryptTALKException.
            publicCertificate = profileDBService.getPublicCertificate();
        } catch (ProfileException e) {
            throw new EcnryptTALKException(e);
        }
        List<ReceiverCertDto> receiverCertList = appSettingsService.getReceiverCertList();

        // Validate file paths
        for (ReceiverCertDto receiverCertDto: receiverCertList) {
            File file = new File(receiverCertDto.getPath());
            // A path must name an existing regular file. A directory or a missing file both fail
            // here. An empty receiver list passes, and encryption then uses only the sender
            // certificate.
            if (file.exists() && file.isFile()) {
                //ok
            } else {
                throw new EcnryptTALKException("Неверно задан путь к файлу сертификата получателя " + receiverCertDto.getName() + ": " + receiverCertDto.getPath() + " Проверьте настройки: Управление->Настройки->Системные настройки->Обмен через ЛК ЕПВВ->Сертификаты получателей ТАЛК");
            }
        }

        List<File> additionalCerts = receiverCertList.stream().map(receiverCertDto -> new File(receiverCertDto.getPath())).collect(Collectors.toList());
        log.debug("additional certs for encryption: {}", additionalCerts);

        // A null sender certificate is rejected only after the receiver paths have been checked,
        // so a broken receiver path is reported first.
        if (publicCertificate != null) {
            try {
                String cryptcpExePath = profileDBService.getCryptCP();
                CryptTimestampDto cryptTimestampDto = appSettingsService.getCryptTimestampDto();
                // The receiver certificates are passed in as extra recipients next to the sender
                // certificate. The algorithm comes from the configuration properties.
                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, publicCertificate, cryptTimestampDto, additionalCerts.toArray(File[]::new));
                cryptoCP.encryptFile(signedTALK.toString(), encryptedFile.getAbsolutePath(), configProperties.getCryptoproEncryptionalg());
            } catch (CryptoCPException e) {
                throw new EcnryptTALKException(e);
            }
            log.info("finish encrytp talk.");
            return encryptedFile.toPath();
        } else {
            log.info("Не найден публичный сертификат КриптоПро.");
            throw new EcnryptTALKException("Не найден публичный сертификат КриптоПро.");
        }
    }

    /**
     * Перенос упакованной и подписанной матрешки в директорию хранения и очистка лишней информации
     * @param operId идентификатор операции в лог системе
     * @param tpkgOut параметры таит
     * @param matrixFilePath матрешка
     */
    @Override
    public void moveMatrixToStore(long operId, TpkgOut tpkgOut, Path matrixFilePath) {
        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        Path matrixInStore = Path.of(taLkDirFullPath.toString(), matrixFilePath.getFileName().toString());
        try {
            // The unencrypted matrix is kept in the storage directory under its own file name,
            // next to the encrypted copy.
            Files.move(matrixFilePath, matrixInStore, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("error move matrix file to store: {}", e.getMessage());
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Перенос незашифрованного файла ТАЛК в директорию хранения: " + e.getMessage(), EventStates.WARNING.Id());
        }
        // The matrix's temporary parent directory is removed whether or not the move succeeded.
        // Errors during removal are ignored.
        MyFileUtils.deleteDirWithFilesSupressErrors(matrixFilePath.getParent().toFile());
        log.debug("moved matrix to store: {}", matrixInStore);
        //удаляем ненужные файлы
        try {
            //удаляем файлы подписей
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".sig");
            //удаляем файлы xml
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".xml");
            //удаляем файлы .hsh
            MyFileUtils.deleteFlatByExt(taLkDirFullPath.toFile(), ".hsh");
            log.debug("deleted .sig, .xml, .hsh in store");
        } catch (IOException e) {
            log.error("erorr delete sig, xml, .hsh in store: " + e.getMessage());
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Ошибка удаления файлов подписей, МЧД и их подписей: " + e.getMessage(), EventStates.WARNING.Id());
        }
    }

    @Override
    public Result forceEncrypt(Integer taId) {
        log.info("start force encrypt TALK, id: {}", taId);
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(), ShellAction.getExtName(), ShellAction.getVersion());
        // A missing package ends the operation with an error before any state checks.
        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);
        if (tpkgOut == null) {
            loggerAPIService.endAction(operId, "Упаковка с идентификатором " + taId + " на найдена в БД.", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Упаковка с идентификатором " + taId + " на найдена в БД.");
        }
        try {
            // A package that is already FORMED is refused rather than encrypted a second time.
            if (tpkgOut.getStateId().equals(TpkgOutStateEnum.FORMED.getId())) {
                loggerAPIService.endAction(operId, "Упаковка с идентификатором " + taId + " уже зашифрована и готова к отправке, шифрование не требуется.", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Исходящая упаковка уже зашифрована и готова к отправке, обновите интерфейс Исходящие." );
            }
            // TpkgOutService decides whether the package is ready. A TpkgOutException from that
            // check is reported the same way as a plain refusal.
            if (!tpkgOutService.isTpkgOutCanBeSended(tpkgOut)) {
                loggerAPIService.endAction(operId, "Упаковка с идентификатором " + taId + " не готова к шифрованию и отправке.", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Исходящая упаковка не готова к шифрованию и отправке");
            }
        } catch (TpkgOutException e) {
            loggerAPIService.endAction(operId, "Упаковка с идентификатором " + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        }
        try {
            // Unsigned signature rows are removed first, so the readiness check and the packing
            // see only completed signatures.
            deleteNonSignSigns(tpkgOut); //удаляем неподписанные подписи, если есть
            //устанавливаем статус требуем шифрования
            tpkgOutService.setTpkgOutState(tpkgOut, TpkgOutStateEnum.NEED_ENCRYPT);
            //архивируем матрешку для шифрования
            Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);
            //зашифровываем
            encryptTALK(tpkgOut, matrixFilePath);
            //переносим доупакованную ТА в стартовую папку хранения
            moveMatrixToStore(operId, tpkgOut, matrixFilePath);
        } catch (CreateTaLkException e) {
            log.error("error pack matrix: {}", e.getMessage());
            loggerAPIService.endAction(operId, "Ошибка при архивировании ТАЛК " + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Ошибка при архивировании ТАЛК: " + e.getMessage());
        } catch (EcnryptTALKException e) {
            log.error("error encrypt matrix: {}", e.getMessage());
            loggerAPIService.endAction(operId, "Ошибка при шифровании ТАЛК " + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            // The message tells the user that archiving succeeded, because this exception can only
            // come after the matrix was built.
            return new Result(1, "Выполнена архивация для шифрования. Ошибка при шифровании ТАЛК: " + e.getMessage());
        } catch (TpkgOutException e) {
            log.error("error change state tpkgOut: {}", e.getMessage());
            loggerAPIService.endAction(operId, "Ошибка при формировании ТАЛК " + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Ошибка при формировании ТАЛК: " + e.getMessage());
        }
        log.info("done force encrypt TALK {}", tpkgOut.getGuidTpkg());
        loggerAPIService.endAction(operId, "Упаковка " + tpkgOut.getGuidTpkg() + " сформирована.", ActionStates.EXECUTED.Id());
        return new Result(0, "Упаковка " + tpkgOut.getGuidTpkg() + " сформирована.");
    }

    /**
     * Walks the package's signature rows in id order and deletes each one whose isSigned flag is
     * 0. Rows with any other value are kept.
     */
    private void deleteNonSignSigns(TpkgOut tpkgOut) {
        log.debug("start deleteNonSignSigns");
        List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
        for (TpkgOutSign tpkgOutSign: tpkgOutSigns) {
            if (tpkgOutSign.getIsSigned() == 0) {
                log.debug("delete sign: {}", tpkgOutSign);
                tpkgOutSignRepo.delete(tpkgOutSign);
            }
        }
    }

    /**
     * Spring injects every dependency through this single constructor, so the fields can stay
     * final.
     */
    public PrepareTaLkServiceImpl(final TpkgOutSignRepo tpkgOutSignRepo, final TpkgOutService tpkgOutService, final ProfileDBService profileDBService, final MassMailNotificationService massMailNotificationService, final TpkgOutRepo tpkgOutRepo, final TpkgOutRepoCrud tpkgOutRepoCrud, final AppSettingsService appSettingsService, final LoggerAPIService loggerAPIService, final ConfigProperties configProperties) {
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.tpkgOutService = tpkgOutService;
        this.profileDBService = profileDBService;
        this.massMailNotificationService = massMailNotificationService;
        this.tpkgOutRepo = tpkgOutRepo;
        this.tpkgOutRepoCrud = tpkgOutRepoCrud;
        this.appSettingsService = appSettingsService;
        this.loggerAPIService = loggerAPIService;
        this.configProperties = configProperties;
    }
}
