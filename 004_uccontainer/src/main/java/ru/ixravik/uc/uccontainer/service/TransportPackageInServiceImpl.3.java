package ru.ixravik.uc.uccontainer.service;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.exception.LoadIESException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

/**
 * Inbound transport package service.
 */
@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {

    @Autowired
    private ProfileService profileService;

    /**
     * Reads an IES1 receipt in three steps: detect the encoding, validate against the schema, then
     * unmarshal. Every failure is reported as LoadIESException, and no file or database state is
     * touched.
     */
    @Override
    public Ies1 readIES1file(Path newIncomeIES1File) throws LoadIESException {
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(newIncomeIES1File);
            log.info("кодировка файла: {}", encoding);
        } catch (DetermineEncodingException e) {
            log.warn("Ошибка при определении кодировки xml файла.", e);
            throw new LoadIESException("Ошибка при определении кодировки ИЭС1 xml файла.");
        }

        // Validation needs the detected charset. Charset.forName throws an unchecked exception for
        // an unknown name, which is not wrapped in LoadIESException.
        if (TransportPackageUtils.validateIes1Xml(newIncomeIES1File.toString(), Charset.forName(encoding))) {
            log.info("Валидация ИЭС1 прошла успешно.");
            try {
                JAXBContext context2 = JAXBContext.newInstance(Ies1.class);
                Unmarshaller unmarshaller = context2.createUnmarshaller();
                // The file is unmarshalled only after schema validation, so the getters used by
                // callers are read from a document that has already passed validation.
                Ies1 ies1 = (Ies1) unmarshaller.unmarshal(newIncomeIES1File.toFile());
                log.info("ies1 = " + ies1.toString());
                return ies1;
            } catch (JAXBException e) {
                log.warn("Ошибка при чтении данных ИЭС1", e);
                throw new LoadIESException("Ошибка при чтении данных ИЭС1", e);
            }
        } else {
            log.info("Ошибка при валидации ИЭС1 по xsd.");
            throw new LoadIESException("Ошибка при валидации ИЭС1 по xsd.");
        }
    }

    /**
     * Stores one IES1 receipt and records it. The order matters: read and validate, reject a
     * repeated GUID, place the file in storage, insert the package row, insert the file row, then
     * hand off.
     */
    private void manualLoadIES1file(Path newIncomeIES1File) throws LoadIESException, FileStorageException {
        //Определение кодировки и валидация файла по xsd
        Ies1 ies1 = readIES1file(newIncomeIES1File);

        //Проверка на повторную загрузку
        TpkgInFile tpkgInFile = tpkgInFileRepo.findByGuid(ies1.getGuid());
        // The duplicate check runs before any file is moved, so a repeated receipt leaves the
        // source file where it was.
        if (tpkgInFile != null) {
            log.warn("Попытка повторной загрузки ИЭС1");
            throw new LoadIESException("Попытка повторной загрузки ИЭС1.");
        }

        LocalDateTime dateTimeNow = LocalDateTime.now();
        // The directory name has second precision, e.g. "<formCode>_yyyy-MM-dd_14-05-09". Two
        // receipts with the same form code in the same second share a directory, and
        // REPLACE_EXISTING overwrites a file with the same name.
        String newDirName = ies1.getOesRequisites().getFormCode() + "_" +
                dateTimeNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path taDirPath = Path.of(profileService.getStoragePath().toString(), "Receipt", "TA", newDirName);
        Path taPath = Path.of(taDirPath.toString(), newIncomeIES1File.getFileName().toString());
        boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            Files.createDirectories(taDirPath);
            // When the setting is on, the source is moved and no longer exists at its old path.
            // Only its file name is used after this.
            if (deleteProccessedKvitFiles) {
                Files.move(newIncomeIES1File, taPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(newIncomeIES1File, taPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения квитанций", e);
            throw new FileStorageException(
                    "Ошибка при перемещении файла" +
                            " входящей квитанции в директорию хранения квитанций", e);
        }

        //Относительный путь каталога для записи в БД
        taDirPath = Path.of("Receipt", "TA", newDirName);

        log.info(" Создание записи о упаковке квитанции (TPKG_IN)");
        TpkgIn tpkgIn = TpkgIn.builder()
                .dateReceive(dateTimeNow)
                .receiveMethodId(1)
                .typeId(1)
                .taskId(2)
                .stateId(4) // для ИЭС1
                .dateCreate(ies1.getDateTimeControl())
                .dirName(taDirPath.toString())
                .fileName(taPath.getFileName().toString())
                .build();
        // The generated id must be set before the file row is built, because that row refers to it
        // through tpkgId.
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));

        log.info(" Создание записи о квитанции (TPKG_IN_FILES)");
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByGuid(ies1.getOesRequisites().getGuidOes());
        tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpkgIn.getId())
                .stateId(2)
                .receiptTypeId(2) // ИЭС1
                .fileName(newIncomeIES1File.getFileName().toString())
                .guid(ies1.getGuid())
                .guidTpkg(tpkgOuts.isEmpty() ? null : tpkgOuts.get(0).getGuidTpkg())
                .guidMsg(ies1.getOesRequisites().getGuidOes())
                .dateCreate(ies1.getDateTimeControl())
                .result(ies1.getResultControl())
                .codeResult(ies1.getResultCodeControl()).build();

        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));

        // Called only after both rows exist, with the id of the file row.
        receiptsTALKService.handShakeOESReceiptsToOES(tpkgInFile.getId(), tpkgInFile.getCodeResult());
    }

    /**
     * Files are processed in list order, and the first failure stops the loop. Files handled
     * before it stay stored and recorded. An empty list returns the success result.
     */
    private Result manualLoadIES2files(List<Path> newIncomeIES2Files) throws FileStorageException, LoadIESException {

        for (Path newIncomeIES2File : newIncomeIES2Files) {
            manualLoadIES2file(newIncomeIES2File);
        }
        return new Result(0, "Файлы квитанций успешно обработаны.");
    }

    @Override
    public Ies2v11 readIES2file(Path newIncomeIES2File) throws LoadIESException {
        String encoding;
        try {
            encoding = MyFileUtils.determineEncoding(newIncomeIES2File);
            log.info("кодировка файла: {}", encoding);
        } catch (DetermineEncodingException e) {
            log.warn("Ошибка при определении кодировки xml файла.", e);
            throw new LoadIESException("Ошибка при определении кодировки ИЭС2 xml файла.");
        }

        if (TransportPackageUtils.validateIes2Xml(newIncomeIES2File.toString(), Charset.forName(encoding))) {
            log.info("Валидация ИЭС2 прошла успешно.");
            try {
                JAXBContext context2 = JAXBContext.newInstance(Ies2v11.class);
                Unmarshaller unmarshaller = context2.createUnmarshaller();
                Ies2v11 ies2 = (Ies2v11) unmarshaller.unmarshal(newIncomeIES2File.toFile());
                log.info("ies2 = " + ies2.toString());
                return ies2;
            } catch (JAXBException e) {
                log.warn("Ошибка при чтении данных ИЭС2", e);
                throw new LoadIESException("Ошибка при чтении данных ИЭС2", e);
            }
        } else {
            log.warn("Ошибка при валидации ИЭС2 по xsd.");
            throw new LoadIESException("Ошибка при валидации ИЭС2 по xsd.");
        }
    }

    /**
     * Same sequence as the IES1 load. Here the dates and results come from the OES data block, the
     * package row also carries the transport package GUID, and the state and receipt type values
     * differ.
     */
    private void manualLoadIES2file(Path newIncomeIES2File) throws FileStorageException, LoadIESException {
        Ies2v11 ies2 = readIES2file(newIncomeIES2File);

        //Проверка на повторную загрузку
        TpkgInFile tpkgInFile = tpkgInFileRepo.findByGuid(ies2.getGuid());
        if (tpkgInFile != null) {
            log.warn("Попытка повторной загрузки ИЭС2");
            throw new LoadIESException("Попытка повторной загрузки ИЭС2.");
        }

        LocalDateTime dateTimeNow = LocalDateTime.now();
        String newDirName = ies2.getOesRequisites().getFormCode() + "_" +
                dateTimeNow.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path taDirPath = Path.of(profileService.getStoragePath().toString(), "Receipt", "TA", newDirName);
        Path taPath = Path.of(taDirPath.toString(), newIncomeIES2File.getFileName().toString());

        boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();
        try {
            Files.createDirectories(taDirPath);
            if (deleteProccessedKvitFiles) {
                Files.move(newIncomeIES2File, taPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(newIncomeIES2File, taPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e) {
            log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения квитанций", e);
            throw new FileStorageException(
                    "Ошибка при перемещении файла" +
                            " входящей квитанции в директорию хранения квитанций", e);
        }

        //Относительный путь каталога для записи в БД
        taDirPath = Path.of("Receipt", "TA", newDirName);

        log.info(" Создание записи о упаковке квитанции (TPKG_IN)");
        TpkgIn tpkgIn = TpkgIn.builder()
                .dateReceive(dateTimeNow)
                .receiveMethodId(1)
                .typeId(1)
                .taskId(2)
                .stateId(5) // для ИЭС2
                .dateCreate(ies2.getOesData().getDateTimeControl())
                .dirName(taDirPath.toString())
                .fileName(taPath.getFileName().toString())
                .guid(ies2.getGuidTk())
                .build();
        tpkgIn.setId(tpkgInRepo.insert(tpkgIn));

        log.info(" Создание записи о квитанции (TPKG_IN_FILES)");
        List<TpkgOut> tpkgOuts = tpkgOutRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        tpkgInFile = TpkgInFile.builder()
                .tpkgId(tpkgIn.getId())
                .stateId(2)
                .receiptTypeId(3) // ИЭС2
                .fileName(newIncomeIES2File.getFileName().toString())
                .guid(ies2.getGuid())
                .guidTpkg(tpkgOuts.isEmpty() ? null : tpkgOuts.get(0).getGuidTpkg())
                .guidMsg(ies2.getOesRequisites().getGuidOes())
                .dateCreate(ies2.getOesData().getDateTimeControl())
                .result(ies2.getOesData().getResultControl())
                .codeResult(ies2.getOesData().getCodeResultControl()).build();

        tpkgInFile.setId(tpkgInFileRepo.insert(tpkgInFile));

        receiptsTALKService.handShakeOESReceiptsToOES(tpkgInFile.getId(), tpkgInFile.getCodeResult());
    }

    private void cleanMailDirectory(Integer receiveMethod, boolean autoScannedFiles) {
        // Acts only for receive method 2 on auto-scanned files. A null receiveMethod throws on
        // unboxing.
        if (receiveMethod == 2 && autoScannedFiles) {
            File dir = new File(configProperties.getTransportPackagesInMail());
            try {
                // This empties the directory but keeps the directory itself. A failure is only
                // logged, so the caller carries on with leftover files still in place.
                FileUtils.cleanDirectory(dir);
            } catch (IOException e) {
                log.error("Ошибка при чистке директории загрузки квитанций из почты", e);
            }
        }
    }

    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;

    private final ConfigProperties configProperties;
    private final TpkgOutRepo tpkgOutRepo;
    private final ReceiptsTALKService receiptsTALKService;
    
    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);
}
