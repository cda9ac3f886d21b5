package ru.ixravik.uc.uccontainer.service;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkvitException;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Tkvit;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);


    private final TpkgInRepo tpkgInRepo;

    private final TpkgInFileRepo tpkgInFileRepo;

    private final TpkgOutRepo tpkgOutRepo;


    private final LoggerAPIService loggerApiService;


    @Autowired
    private ProfileService profileService;


    /**
     * Returns the local name of the first start element, or "" if the file cannot be read or
     * parsed or has no element. DTD support and external entities are turned off, so the parser
     * resolves neither while reading.
     */
    private static String getXmlRootNode(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = factory.createXMLStreamReader(fis);

            while (reader.hasNext()) {
                reader.next();
                if (reader.isStartElement()) {
                    return reader.getLocalName();
                }
            }
            reader.close();
        } catch (IOException | XMLStreamException e) {
            log.error("Ошибка при чтении корневого тэга xml файла.", e);
        }
        return "";
    }


    /**
     * For each receipt file: skip it if its name is already in the database, parse it, record it,
     * detach and check its signature, then copy or move it into the broken or correct folder. A
     * verified receipt is also matched to an outgoing package by guidTpkg. Returns code 0 once the
     * loop finishes, even if some files ended up broken.
     */
    private Result unpackTkvit(List<String> files, Integer receiveMethod, boolean autoScannedFiles, String msgSubject, boolean isDaemon) throws IOException, XMLStreamException {
        long operId = loggerApiService.beginAction(ShellAction.SHL_UNPACK_TKVIT.id(), ShellAction.getExtName(), ShellAction.getVersion());
        // Files are matched to database rows by bare file name. A known name excludes every path
        // with that name, whatever its folder.
        List<String> fileNames = files.stream().map(file -> Paths.get(file).getFileName().toString()).collect(Collectors.toList());
        // This is a separate copy, so removing entries here neither changes the caller's list nor
        // breaks the loop over files.
        List<String> paths = new ArrayList<>(files);
        log.info("Новые файлы ТКвит");
        if (!fileNames.isEmpty()) {
            loggerApiService.logEvent(operId, this.getClass().getName(), "Найдено новых tkvit файлов:" + fileNames.size(), EventStates.EXECUTED.Id());
            fileNames.forEach(name -> loggerApiService.logEvent(operId, this.getClass().getName(), name, EventStates.EXECUTED.Id()));
        }
        fileNames.forEach(log::info);
        List<TpkgIn> loadedPkgsIn = tpkgInRepo.findByFileNames(fileNames);
        loggerApiService.logEvent(operId, this.getClass().getName(), "Чтение данных о наличии этих файлов в репозитории БД", EventStates.EXECUTED.Id());
        if (!loadedPkgsIn.isEmpty()) {
            List<String> loadedPkgsInFileNames = loadedPkgsIn.stream()
                    .map(TpkgIn::getFileName).collect(Collectors.toList());
            log.info("ранее загруженные в БД");
            loadedPkgsInFileNames.forEach(log::info);
            if (!loadedPkgsInFileNames.isEmpty()) {
                loggerApiService.logEvent(operId, this.getClass().getName(), "Найдено старых Тквит:" + loadedPkgsInFileNames.size(), EventStates.EXECUTED.Id());
                loadedPkgsInFileNames.forEach(name -> loggerApiService.logEvent(operId, this.getClass().getName(), name, EventStates.EXECUTED.Id()));
            }
            for (String path : files) {
                for (String name : loadedPkgsInFileNames) {
                    if (name.equals(new File(path).getName())) {
                        // Removes only the first equal path. Break stops after the first matching
                        // name.
                        paths.remove(path);
                        break;
                    }
                }
            }
            loggerApiService.logEvent(operId, this.getClass().getName(), "Эти файлы убираются из списка на обработку", EventStates.EXECUTED.Id());
        }
        log.info("не загруженные в БД");
        paths.forEach(path -> log.info(new File(path).getName()));
        TpkgOut tpkgOut;
        // The relative paths are stored in dirName. The absolute ones below, under the storage
        // path, are used for the file operations.
        Path brokenDirRelated = Path.of("Receipt", "Tkvit", "Broken_files");
        Path correctDirRelated = Path.of("Receipt", "Tkvit");
        Path brokenDir = Path.of(profileService.getStoragePath().toString(), brokenDirRelated.toString());
        Path correctDir = Path.of(profileService.getStoragePath().toString(), correctDirRelated.toString());
        Files.createDirectories(brokenDir);
        Files.createDirectories(correctDir);
        for (String filePath : paths) {
            // Reset on every file so a match from the previous file never carries over.
            tpkgOut = null;
            String fileName = new File(filePath).getName();
            log.info("Начало обработки файла: " + fileName);
            loggerApiService.logEvent(operId, this.getClass().getName(), "Начало обработки файла: " + fileName, EventStates.EXECUTED.Id());
            String encoding;
            try {
                encoding = MyFileUtils.determineEncoding(Path.of(filePath));
                log.info("кодировка файла: {}", encoding);
            } catch (DetermineEncodingException e) {
                log.info("Ошибка при определении кодировки xml файла.", e);
                // No row is inserted here and the file is not moved, so a later run still treats
                // this name as new.
                continue;
            }
            Tkvit tkvit;
            try {
                JAXBContext context = JAXBContext.newInstance(Tkvit.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                tkvit = (Tkvit) unmarshaller.unmarshal(new File(filePath));
            } catch (JAXBException e) {
                log.error("Ошибка чтения Тквит", e);
                TpkgIn tpkgIn = TpkgIn.builder()
                        .fileName(fileName)
                        .dateReceive(LocalDateTime.now())
                        .receiveMethodId(1)
                        .typeId(1)
                        .procErrId(1)
                        .stateId(1)
                        .dirName(brokenDirRelated.toString())
                        .msgSubject(msgSubject)
                        .build();
                tpkgInRepo.insert(tpkgIn);
                Files.copy(Path.of(filePath), Path.of(brokenDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            TpkgIn tpkgIn = TpkgIn.builder()
                    .guid(tkvit.getGuid())
                    .fileName(fileName)
                    .dateReceive(LocalDateTime.now())
                    .receiveMethodId(receiveMethod)
                    .typeId(1)
                    .msgSubject(msgSubject)
                    .build();
            // The generated id is needed as tpkgId of the receipt file row and for the updates
            // below.
            int tpkgInId = tpkgInRepo.insert(tpkgIn);
            tpkgIn.setId(tpkgInId);

            // A fresh random folder per file keeps the detached content and signature of different
            // files apart.
            Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            try {
                Files.createDirectories(tmpDir);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                // Stops the whole batch. Files after this one are not processed, and this file's
                // row keeps its first-insert values.
                return new Result(1, "Ошибка при создании временной директории");
            }

            Path tkvitWithoutCaFile = Path.of(tmpDir.toString(), Paths.get(filePath).getFileName().toString());
            // The detached signature sits next to the content under the same name plus ".ca".
            Path caFile = Path.of(tmpDir.toString(), Paths.get(filePath).getFileName().toString() + ".ca");
            try {
                TransportPackageUtils.detachSignFromTkvit(Paths.get(filePath), tkvitWithoutCaFile, caFile);
            } catch (DetachSignFromTkvitException e) {
                // State 2 marks a receipt whose signature could not be detached or confirmed.
                // State 3 below marks a confirmed one.
                tpkgIn.setStateId(2);
                tpkgIn.setDirName(brokenDirRelated.toString());
                Files.copy(Path.of(filePath), Path.of(brokenDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                tpkgInRepo.update(tpkgIn);
                continue;
            }
            if (!checkSignature(tkvitWithoutCaFile.toString(), caFile.toString(), isDaemon)) {
                log.info("Подлинность подписи не подтверждена.");
                tpkgIn.setStateId(2);
                tpkgIn.setDirName(brokenDirRelated.toString());
                Files.copy(Path.of(filePath), Path.of(brokenDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                tpkgInRepo.update(tpkgIn);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Ошибка СКЗИ", EventStates.WARNING.Id());
                continue;
            } else {
                log.info("Проверка подлинности подписи ТКвит прошла успешно.");
                tpkgIn.setStateId(3);
                tpkgInRepo.update(tpkgIn);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Распакован Тквит", EventStates.EXECUTED.Id());
            }
            // For auto-scanned files tpkgOut stays null, so the receipt is always recorded as
            // unmatched (state 2).
            if (!autoScannedFiles) {
                tpkgOut = tpkgOutRepo.findByGuidTpkg(tkvit.getGuidTpkg());
            }
            TpkgInFile tpkgInFile = TpkgInFile.builder()
                    .tpkgId(tpkgInId)
                    .fileName(fileName)
                    .guid(tkvit.getGuid())
                    .guidTpkg(tkvit.getGuidTpkg())
                    .guidMsg(tkvit.getGuidTpkg())
                    .dateCreate(tkvit.getDateTimeReceive())
                    .receiptTypeId(1)
                    .result(tkvit.getExplanation())
                    .build();
            // When set, the receipt is moved out of the input location. Otherwise a copy goes to
            // the correct folder and the original stays.
            boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
            if (tpkgOut == null) {
                tpkgInFile.setStateId(2);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Не сквитирован", EventStates.WARNING.Id());
                tpkgInFileRepo.insert(tpkgInFile);
                if (deleteProccessedKvitFiles) {
                    Files.move(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
            } else {
                tpkgInFile.setStateId(3);
                loggerApiService.logEvent(operId, this.getClass().getName(), "Сквитирован", EventStates.EXECUTED.Id());
                int tpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
                tpkgInFile.setId(tpkgInFileId);
                // Group numbers count per guidTpkg for receipt type 1. With none yet the number is
                // 1; with a maximum of 2 the next is 3.
                Integer maxGroupNum = tpkgInFileRepo.findMaxGroupNum(tpkgInFile.getGuidTpkg(), 1);
                if (maxGroupNum == null) {
                    tpkgInFile.setGroupNum(1);
                } else {
                    tpkgInFile.setGroupNum(maxGroupNum + 1);
                }
                tpkgInFileRepo.update(tpkgInFile);
                if (deleteProccessedKvitFiles) {
                    Files.move(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(Path.of(filePath), Path.of(correctDir.toString(), fileName), StandardCopyOption.REPLACE_EXISTING);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
                String tkvitResult = tpkgInFile.getResult();
                // An empty explanation sets the outgoing package to state 3. Any other text sets
                // it to 4, except the repeated-identifier message, which leaves its state
                // unchanged.
                if (StringUtils.isEmpty(tkvitResult)) {// У сквитированных нет описания явной ошибки
                    tpkgOut.setStateId(3);
                    tpkgOutRepo.update(tpkgOut);
                } else if (!tkvitResult.contains("Регистрация TK: повторный идентификатор TK")) {
                    tpkgOut.setStateId(4);
                    tpkgOutRepo.update(tpkgOut);
                }
                // Runs after the outgoing package state has been updated.
                kvitirovanieTkvitVsOes(tpkgInFile);

            }
            loggerApiService.logEvent(operId, this.getClass().getName(), "Обработка файла: " + fileName + " завершена.", EventStates.EXECUTED.Id());

        }
        loggerApiService.endAction(operId, "Распаковка Тквит выполнена", ActionStates.EXECUTED.Id());
        return new Result(0, "Все квитации из директории обработаны.");
    }

}
