package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkException;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkVsReceipt;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

/**
 * Unpacks incoming transport packages (ТК) into the profile storage. Files that pass go to
 * Receipt/TK, and rejected ones go to Receipt/TK/Broken_files. Database rows keep the relative
 * directory, not the full path.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class TransportPackageInServiceImpl implements TransportPackageInService {

    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;

    @Autowired
    private ProfileService profileService;

    @Autowired
    LoggerAPIService loggerAPIService;
    
    /**
     * Processes each file in turn. The per-file outcome is not collected, so once both directories
     * exist the result is always code 0.
     */
    @Override
    public Result unpackIncomeTransportPackages(List<String> newTkFiles, int receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) {
        Path correctDir = Path.of("Receipt", "TK");
        Path brokenDir = Path.of(correctDir.toString(), "Broken_files");
        Path fullCorrectDir = Path.of(profileService.getStoragePath().toString(), correctDir.toString());
        Path fullBrokenDir = Path.of(profileService.getStoragePath().toString(), brokenDir.toString());

        // Both directories are created before any file is touched. createDirectories does nothing
        // if they already exist.
        try {
            Files.createDirectories(fullCorrectDir);
            Files.createDirectories(fullBrokenDir);
        } catch (IOException e) {
            String msg = "Ошибка при создании директорий для хранения входящих ТК";
            log.error(msg, e);
            return new Result(1, msg);
        }

        for (String newTkFile : newTkFiles) {
            Path tkFilePath = Paths.get(newTkFile);
            unpackIncomeTransportPackage(tkFilePath, receiveMethod, autoScannedFiles, msgSubject, correctDir, brokenDir, fullCorrectDir, fullBrokenDir, isDaemon);
        }

        return new Result(0, "Все входящие Транспортные Пакеты успешно обработаны.");
    }

    /**
     * Unpacks one receipt ТК. Steps run in order: validate, parse, register in the database,
     * detach and verify the ТК signature, extract the ИЭС, then move the files into storage.
     */
    @Override
    public Result unpackIncomeTkNew(String newTkFile, int receiveMethod, String msgSubject, boolean isDaemon) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UNPACK_IES1IES2.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        Path tkFilePath = Path.of(newTkFile);

        Path correctDir = Path.of("Receipt", "TK");
        Path brokenDir = Path.of(correctDir.toString(), "Broken_files");
        Path fullCorrectDir = Path.of(profileService.getStoragePath().toString(), correctDir.toString());
        Path fullBrokenDir = Path.of(profileService.getStoragePath().toString(), brokenDir.toString());

        try {
            Files.createDirectories(fullCorrectDir);
            Files.createDirectories(fullBrokenDir);
        } catch (IOException e) {
            String msg = "Ошибка при создании директорий для хранения входящих ТК";
            log.error(msg, e);
            return new Result(1, msg);
        }

        final String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(tkFilePath);
            log.info("кодировка файла ТК: {}", encoding);
        } catch (DetermineEncodingException e) {
            String msg = "Ошибка при определении кодировки xml файла.";
            log.info(msg, e);
            return new Result(1, msg);
        }

        // Duplicates are detected by file name only. A repeat is reported as code 0, not as an
        // error, and the file is left where it is.
        TpkgIn loadedPkgIn = tpkgInRepo.findByFileName(tkFilePath.getFileName().toString());
        if (loadedPkgIn != null) {
            log.info("Файл '{}' ранее был загружен!", tkFilePath.getFileName().toString());
            return new Result(0, "Попытка повторной загрузки квитанции.");
        }

        TkVsReceipt tk;
        // Validation reads the file with the charset detected above. On failure the file goes to
        // the broken directory before any TpkgIn row exists.
        if (TransportPackageUtils.validateTkXml(tkFilePath.toString(), Charset.forName(encoding))) {
            log.info("Валидация входящего ТК прошла успешно.");
        } else {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при валидации ТК по xsd.";
            log.error(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            setTkValidationErrorStateAndSaveFile(tkFilePath.toString(), fullBrokenDir.toString(), brokenDir.toString());
            return new Result(1, msg);
        }

        try {
            JAXBContext context = JAXBContext.newInstance(TkVsReceipt.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            tk = (TkVsReceipt) unmarshaller.unmarshal(tkFilePath.toFile());
        } catch (JAXBException e) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Ошибка при чтении данных ТК";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            log.error(msg);
            return new Result(1, msg);
        }

        if (!isSuitableTransportPackage(tk)) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + ". Не подходящий ТК";
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
            log.error(msg);
            return new Result(1, msg);
        }

        // The package row is inserted only after validation, parsing and the suitability check
        // pass. Earlier rejections leave no row.
        TpkgIn tpkgIn = TpkgIn.builder()
                .fileName(tkFilePath.getFileName().toString())
                .receiveMethodId(receiveMethod)
                .dateReceive(LocalDateTime.now())
                .typeId(2)
                .guid(tk.getGuid())
                .taskId(2)
                .msgSubject(msgSubject)
                .build();

        // The row is re-read by its generated id, so later state and directory changes update the
        // stored record.
        Integer generatedId = tpkgInRepo.insert(tpkgIn);
        TpkgIn tpkgInFound = tpkgInRepo.findById(generatedId);

        // A random UUID subdirectory keeps concurrent runs on files with the same name from
        // overwriting each other.
        Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при создании временной директории");
        }

        // The stripped ТК keeps the original file name. Its detached signature gets the same name
        // plus ".ca".
        Path tkFileWithoutCa = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString());
        Path tkCaFile = Path.of(tmpDir.toString(), tkFilePath.getFileName().toString()+".ca");

        log.info("Удалении КА из ТК. Сохранение КА в отдельном файле.");
        try {
            TransportPackageUtils.detachSignFromTk(tkFilePath, tkFileWithoutCa, tkCaFile);
        } catch (DetachSignFromTkException e) {
            String msg = "Квит. "+tkFilePath.getFileName().toString()+e.getMessage();
            log.error(msg, e);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);

            // The broken directory is recorded on the row before the error state is saved.
            tpkgInFound.setDirName(brokenDir.toString());
            saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
            return new Result(1, msg);
        }

        // The signature is checked against the stripped file, not the received one.
        boolean isCheckSignature = checkSignature(tkFileWithoutCa.toString(), tkCaFile.toString(), isDaemon);
        if (!isCheckSignature) {
            String msg = "Квит. " + tkFilePath.getFileName().toString() + " подлинность подписи НЕ подтверждена.";
            log.info(msg);
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);

            tpkgInFound.setDirName(brokenDir.toString());
            setSkziErrorState(tpkgInFound, tkFilePath, fullBrokenDir);
            return new Result(1, msg);
        } else {
            log.info("Проверка подлинности подписи ТК прошла успешно.");
        }

        Path tmpDir2 = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при создании временной директории");
        }

        log.info("Удалении КА из ИЭС. Сохранение КА в отдельном файле.");
        List<Path> iesFiles;
        try {
            iesFiles = getIesAndCaFromTk(tk, tmpDir2.toString(), encoding, isDaemon);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            loggerAPIService.endAction(operId, e.getMessage(), ActionStates.ACTION_ERROR.Id(), true);

            tpkgInFound.setDirName(brokenDir.toString());
            saveBase64DecodeErrorState(tpkgInFound, tkFilePath.toString(), fullBrokenDir.toString());
            return new Result(1, e.getMessage());
        }

        // The list holds the ИЭС file at index 0 and its detached signature at index 1.
        Path iesPath = iesFiles.get(0);
        Path iesCaFile = iesFiles.get(1);

        // Only the first data element decides the kind. ИЭС1 gives state 4 and ИЭС2 gives state 5.
        // Any other value leaves the state as loaded, but the row is still marked as stored in the
        // correct directory.
        String contains = tk.getTkDatas().get(0).getEmessage().getContains();

        if (contains.equalsIgnoreCase("ИЭС1")) {
            tpkgInFound.setStateId(4);
        } else if (contains.equalsIgnoreCase("ИЭС2")) {
            tpkgInFound.setStateId(5);
        }

        tpkgInFound.setDirName(correctDir.toString());
        tpkgInRepo.update(tpkgInFound);

        // создаем запись в БД о том что в данном транспортном пакете есть проверяемый ИЭС
        TpkgInFile tpkgInFile = TpkgInFile.builder()
                .tpkgId(generatedId)
                .fileName(iesPath.getFileName().toString())
                .build();
        Integer generatedTpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
        TpkgInFile tpkgInFileFound = tpkgInFileRepo.findById(generatedTpkgInFileId);

        if (contains.equalsIgnoreCase("ИЭС1")) {
            // A true return means processing failed. The method then returns code 1 with an empty
            // message, and the ТК and ИЭС files are not moved.
            if (processIes1(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return new Result(1, "");
        } else if (contains.equalsIgnoreCase("ИЭС2")) {
            if (processIes2(fullBrokenDir, encoding, tk, iesPath, tpkgInFileFound)) return new Result(1, "");
        }

        // A failed move is only logged. The result still reports success, and REPLACE_EXISTING
        // overwrites any earlier file with the same name.
        try {
            Files.move(tkFilePath, Path.of(fullCorrectDir.toString(), tkFilePath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла "+tkFilePath+" в директорию "+fullCorrectDir, e);
        }

        try {
            Files.move(iesPath, Path.of(fullCorrectDir.toString(), iesPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла "+iesPath+" в директорию "+fullCorrectDir, e);
        }

        loggerAPIService.endAction(operId, "Квитанция "+tkFilePath.getFileName().toString()+" успешно распакована",
                ActionStates.EXECUTED.Id(), true);
        return new Result(0, "Квитанция "+tkFilePath.getFileName().toString()+" успешно распакована");
    }

}
