package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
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
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerAPIService;
    private final ProfileDBService profileDBService;
    private final ProfileService profileService;
    private final MassMailNotificationService massMailNotificationService;
    private final ConfigProperties configProperties;
    private final AppSettingsService appSettingsService;

    private Path encryptFileTALK(Path signedTALK) throws EcnryptTALKException {
        log.info("start encrypt talk");
        // The encrypted file sits next to the input with ".enc" appended, so "pkg.zip" becomes
        // "pkg.zip.enc". The caller stores this name as the package file name.
        File encryptedFile = new File(signedTALK.toString() + ".enc");
        File publicCertificate = null;

        try {
            publicCertificate = profileDBService.getPublicCertificate();
        } catch (ProfileException e) {
            throw new EcnryptTALKException(e);
        }

        List<ReceiverCertDto> receiverCertList = profileService.getReceiverCertList();
        for (ReceiverCertDto receiverCertDto : receiverCertList) {
            File file = new File(receiverCertDto.getPath());
            // Every receiver certificate path is checked before encryption starts. One missing or
            // non-regular file aborts the whole encryption, and nothing is written.
            if (! file.exists() || ! file.isFile()){
                throw new EcnryptTALKException("Неверно задан путь к файлу сертификата получателя " + receiverCertDto.getName() + ": "
                + receiverCertDto.getPath() + " Проверьте настройки: Управление->Настройки->Системные настройки->Обмен через ЛК ЕПВВ->Сертификаты получателей ТАЛК");
            }
        }

        // With no receivers configured this is an empty array, and the file is encrypted only for
        // the profile's own public certificate.
        List<File> additionalCerts = receiverCertList.stream().map(receiverCertDto -> new File(receiverCertDto.getPath())).collect(Collectors.toList());

        log.debug("additional certs for encryption: {}", additionalCerts);

        // A missing public certificate is an error, not a reason to skip encryption.
        if (publicCertificate != null) {
            try {

                String cryptcpExePath = profileDBService.getCryptCP();

                CryptTimestampDto cryptTimestampDto = appSettingsService.getCryptTimestampDto();

                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, publicCertificate, cryptTimestampDto, additionalCerts.toArray(File[]::new));
                cryptoCP.encryptFile(signedTALK.toString(), encryptedFile.getAbsolutePath(), configProperties.getCryptoproEncryptionalg());
            } catch (CryptoCPException e) {
                throw new EcnryptTALKException(e);
            }
        }
        else {
            log.info("Не найден публичный сертификат КриптоПро.");
            throw new EcnryptTALKException("Не найден публичный сертификат КриптоПро.");
        }

        log.info("finish encrytp talk.");
        return encryptedFile.toPath();
    }

    @Override
    public void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException {
        log.info("encrypt TALK start");

        // validate TPKG
        if (tpkgOut == null) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }

        // Only a package in NEED_ENCRYPT is accepted. This stops a FORMED package from being
        // encrypted a second time.
        if (! Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }

        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());

        Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());
        // The file is encrypted inside the package directory, so the ".enc" file is created there
        // and needs no move.
        Path encryptedTALK = encryptFileTALK(innerZipFile);

        tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
        tpkgOut.setFileName(encryptedTALK.getFileName().toString());

        // The state and file name are saved only after encryption succeeds. If encryption fails,
        // the record keeps NEED_ENCRYPT and its original file name.
        tpkgOutRepo.update(tpkgOut);

        // выполнить отправку оповещения о формировании ТАЛК
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);

        log.info("encrypt TALK finished.");
    }

    @Override
    public void encryptTALK(TpkgOut tpkgOut, Path matrixFilePath) throws EcnryptTALKException {
        log.info("encrypt TALK start");

        // validate TPKG
        if (tpkgOut == null) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }

        if (! Objects.equals(tpkgOut.getStateId(), TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }

        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());

        // The matrix file may lie outside the storage directory. The encrypted copy is created
        // beside it and then moved into the package directory.
        Path encryptedTALK = encryptFileTALK(matrixFilePath);

        String encryptedFileName = encryptedTALK.getFileName().toString();
        Path encryptedTALKinStore = Path.of(taLkDirFullPath.toString(), encryptedFileName);
        try {
            // REPLACE_EXISTING lets a repeated forced run overwrite an earlier encrypted file of
            // the same name.
            Files.move(encryptedTALK, encryptedTALKinStore, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // A failed move leaves the package state unchanged in the database.
            throw new EcnryptTALKException("Ошибка переноса зашифрованной упаковки в директорию хранения:"
                    + e.getMessage());
        }

        tpkgOut.setStateId(TpkgOutStateEnum.FORMED.getId());
        tpkgOut.setFileName(encryptedFileName);

        tpkgOutRepo.update(tpkgOut);

        // выполнить отправку оповещения о формировании ТАЛК
        massMailNotificationService.notifyTpkgOut(tpkgOut, null);

        log.info("encrypt TALK finished.");
    }

    @Override
    public Result forceEncrypt(Integer taId) {
        log.info("start force encrypt TALK, id: {}", taId);

        // Every return below closes this action with operId, either as an error or as executed.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(), ShellAction.getExtName(), ShellAction.getVersion());

        TpkgOut tpkgOut = tpkgOutRepo.findById(taId);

        if (tpkgOut == null) {
            loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                    + taId + " на найдена в БД.", ActionStates.ACTION_ERROR.Id());
            return new Result(1,"Упаковка с идентификатором "
                    + taId + " на найдена в БД.");
        }

        try {
            // FORMED is checked first, so an already encrypted package gets its own message
            // instead of the generic "not ready" one.
            if (tpkgOut.getStateId().equals(TpkgOutStateEnum.FORMED.getId())){
                loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                        + taId + " уже зашифрована и готова к отправке, шифрование не требуется.", ActionStates.ACTION_ERROR.Id());
                return new Result(1,"Исходящая упаковка уже зашифрована и готова к отправке, обновите интерфейс Исходящие.");
            }

            if (!isTpkgOutCanBeSended(tpkgOut)) {
                loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                        + taId + " не готова к шифрованию и отправке.", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Исходящая упаковка не готова к шифрованию и отправке");
            }

        } catch (TpkgOutException e) {
            loggerAPIService.endAction( operId, "Упаковка с идентификатором "
                    + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1,e.getMessage());
        }

        try {
            deleteNonSignSigns(tpkgOut);
            // This must come before encryptTALK, which rejects any package not in NEED_ENCRYPT.
            setStatus(tpkgOut, TpkgOutStateEnum.NEED_ENCRYPT);

            Path matrixFilePath = packArchAndSignsToMatrix(tpkgOut);

            encryptTALK(tpkgOut, matrixFilePath);

            // The matrix is moved only after encryption, because encryptTALK reads it at its
            // original location.
            moveMatrixToStore(operId, tpkgOut, matrixFilePath);

        } catch (CreateTaLkException e) {
            log.error("error pack matrix: {}", e.getMessage());
            loggerAPIService.endAction( operId, "Ошибка при архивировании ТАЛК "
                    + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            return new Result(1,"Ошибка при архивировании ТАЛК: " + e.getMessage());
        } catch (EcnryptTALKException e) {
            log.error("error encrypt matrix: {}" , e.getMessage());
            loggerAPIService.endAction( operId, "Ошибка при шифровании ТАЛК "
                    + taId + ":" + e.getMessage(), ActionStates.ACTION_ERROR.Id());
            // By this point the matrix has already been packed, which is what the message tells
            // the user.
            return new Result(1,"Выполнена архивация для шифрования. Ошибка при шифровании ТАЛК: " + e.getMessage());
        }

        log.info("done force encrypt TALK {}", tpkgOut.getGuidTpkg());
        loggerAPIService.endAction( operId, "Упаковка " + tpkgOut.getGuidTpkg() + " сформирована.", ActionStates.EXECUTED.Id());

        // Result code 0 means success. Every failure path above returns 1.
        return new Result(0, "Упаковка " + tpkgOut.getGuidTpkg() + " сформирована.");
    }
}
