package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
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
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Tkvit;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {

    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);

    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;

    @Autowired
    private ProfileService profileService;

    /**
     * Loads one receipt file. It returns code 0 on success or when the file was already loaded,
     * and code 1 on any failure. isDaemon is only passed on to the signature check.
     */
    private Result unpackTkvitNew(String file, Integer receiveMethod, String msgSubject, boolean isDaemon) {
        Path path = Paths.get(file);
        String tkvitFileName = path.getFileName().toString();

        log.info("Начало загрузки файла квитанции: "+ tkvitFileName);

        // Duplicates are detected by file name only, before anything is written. A repeated
        // receipt returns code 0 with no new record, so redelivering the same file is harmless.
        List<TpkgIn> loadedPkgsIn = tpkgInRepo.findByFileNames(Arrays.asList(tkvitFileName));

        if (!loadedPkgsIn.isEmpty()) {
            log.info("Даннный Тквит "+tkvitFileName+" ранее был загружен!");
            return new Result(0, "Даннный Тквит "+tkvitFileName+" ранее был загружен!");
        }

        //имя поддиректории, куда будет помещен файл в случае, если не пройдена проверка подлиности подписи Тквит и т.д.
        Path brokenDirRelated = Path.of("Receipt", "Tkvit", "Broken_files");
        //имя поддиректории, куда будет помещен файл в случае успеха
        Path correctDirRelated = Path.of("Receipt", "Tkvit");
        //каталог битых файлов
        Path brokenDir = Path.of(profileService.getStoragePath().toString(), brokenDirRelated.toString());
        //каталог корректных файлов
        Path correctDir = Path.of(profileService.getStoragePath().toString(), correctDirRelated.toString());
        // A failure here is only logged. A later copy into the missing directory then fails and
        // returns code 1.
        try {
            Files.createDirectories(brokenDir);
            Files.createDirectories(correctDir);
        } catch (IOException e) {
            log.error("Возникла ошибка при создании директорий для хранения квитанций", e);
        }

        // If the encoding cannot be determined, the method returns before any record is inserted,
        // so the file can be loaded again later.
        String encoding = null;
        try {
            encoding = MyFileUtils.determineEncoding(path);
            log.info("кодировка файла: {}", encoding);
        } catch (DetermineEncodingException e) {
            log.info("Ошибка при определении кодировки xml файла.", e);
            return new Result(1, "Ошибка при определении кодировки Тквит.");
        }

        //обрабатываем тквит
        Tkvit tkvit;
        try {
            JAXBContext context = JAXBContext.newInstance(Tkvit.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            tkvit = (Tkvit) unmarshaller.unmarshal(new File(file));
        } catch (JAXBException e) {
            log.error("Ошибка чтения Тквит.", e);
            //сохранение записи в базу о пакете
            TpkgIn tpkgIn = TpkgIn.builder()
                    .fileName(tkvitFileName)
                    .dateReceive(LocalDateTime.now())
                    .receiveMethodId(1)
                    .typeId(1)
                    .procErrId(1)
                    .stateId(1)
                    .dirName(brokenDirRelated.toString())
                    .msgSubject(msgSubject)
                    .build();
            // The record is inserted before the copy, so it remains even when saving to the
            // broken-files directory fails.
            tpkgInRepo.insert(tpkgIn);

            try {
                Files.copy(Path.of(file), Path.of(brokenDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioException) {
                log.error("Ошибка сохранения Тквит.", ioException);
                return new Result(1, "Ошибка сохранения Тквит.");
            }
            return new Result(1, "Ошибка чтения Тквит.");
        }

        //сохранение записи в базу о пакете
        TpkgIn tpkgIn = TpkgIn.builder()
                .guid(tkvit.getGuid())
                .fileName(tkvitFileName)
                .dateReceive(LocalDateTime.now())
                .receiveMethodId(receiveMethod)
                .typeId(1)
                .msgSubject(msgSubject)
                .build();

        // The generated id is kept on the object so that later update calls target this row and
        // file records can reference it.
        int tpkgInId = tpkgInRepo.insert(tpkgIn);
        tpkgIn.setId(tpkgInId);

        // A random UUID subdirectory keeps the detached files of concurrent loads apart.
        Path tmpDir = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());

        try {
            Files.createDirectories(tmpDir);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при создании временной директории");
        }

        Path tkvitWithoutCaFile = Path.of(tmpDir.toString(), path.getFileName().toString());
        Path caFile = Path.of(tmpDir.toString(), path.getFileName().toString() + ".ca");

        try {
            TransportPackageUtils.detachSignFromTkvit(path, tkvitWithoutCaFile, caFile);
        } catch (DetachSignFromTkvitException e) {
            tpkgIn.setStateId(2);
            tpkgIn.setDirName(brokenDirRelated.toString());

            try {
                Files.copy(path, Path.of(brokenDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioException) {
                log.error("Ошибка сохранения Тквит.", ioException);
                return new Result(1, "Ошибка сохранения Тквит.");
            }
            // The row is updated to state 2 only after the copy succeeds. If the copy fails, the
            // row keeps the values from the insert and no dirName.
            tpkgInRepo.update(tpkgIn);
            return new Result(1, "Ошибка при проверке подписи Тквит.");
        }

        if (checkSignature(tkvitWithoutCaFile.toString(), caFile.toString(), isDaemon)) {
            log.info("Проверка подлинности подписи ТКвит прошла успешно.");

            try {
                // The temporary directory is removed only on this branch. A failed removal is only
                // logged and does not stop the load.
                MyFileUtils.deleteDirWithFiles(tmpDir.toFile());
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

            tpkgIn.setStateId(3);
            tpkgInRepo.update(tpkgIn);

            //Записываем в базу в таблицу TPKG_IN_FILE
            TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkg(tkvit.getGuidTpkg());
            TpkgInFile tpkgInFile = TpkgInFile.builder()
                    .tpkgId(tpkgInId)
                    .fileName(tkvitFileName)
                    .guid(tkvit.getGuid())
                    .guidTpkg(tkvit.getGuidTpkg())
                    .guidMsg(tkvit.getGuidTpkg())
                    .dateCreate(tkvit.getDateTimeReceive())
                    .receiptTypeId(1)
                    .result(tkvit.getExplanation())
                    .build();

            // When set, the source file is moved rather than copied, so it no longer stays in the
            // incoming location.
            boolean deleteProccessedKvitFiles = profileService.getSystemCatalogSettings().isDeleteKvitFiles();

            //Тпакет не найден
            if (tpkgOut == null) {
                tpkgInFile.setStateId(2);
                tpkgInFileRepo.insert(tpkgInFile);

                try {
                    if (deleteProccessedKvitFiles) {
                        Files.move(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.copy(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    log.error("Ошибка при копировании/перемещении файла квитанции", e);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);
            }
            //Тпакет найден
            else {

                tpkgInFile.setStateId(3);
                int tpkgInFileId = tpkgInFileRepo.insert(tpkgInFile);
                tpkgInFile.setId(tpkgInFileId);

                //проставляем номер группы в таблице tpkg_in_file
                Integer maxGroupNum = tpkgInFileRepo.findMaxGroupNum(tpkgInFile.getGuidTpkg(), 1);
                if (maxGroupNum == null) {
                    tpkgInFile.setGroupNum(1);
                } else {
                    tpkgInFile.setGroupNum(maxGroupNum + 1);
                }

                tpkgInFileRepo.update(tpkgInFile);

                try {
                    if (deleteProccessedKvitFiles) {
                        Files.move(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.copy(path, Path.of(correctDir.toString(), tkvitFileName), StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    log.error("Ошибка при копировании/перемещении файла квитанции", e);
                }
                tpkgIn.setDirName(correctDirRelated.toString());
                tpkgInRepo.update(tpkgIn);

                //устанавливаем код состояния для Тпакета в tpkg_out:
                String tkvitResult = tpkgInFile.getResult();
                // An empty explanation marks the TK accepted (3). Any other text marks it rejected
                // (4), except text containing the duplicate-identifier message, which leaves
                // tpkg_out unchanged.
                if (StringUtils.isEmpty(tkvitResult)) {
                    tpkgOut.setStateId(3);
                    tpkgOutRepo.update(tpkgOut);
                } else if (!tkvitResult.contains("Регистрация TK: повторный идентификатор TK")) {
                    tpkgOut.setStateId(4);
                    tpkgOutRepo.update(tpkgOut);
                }

                //квитируем Тквит vs OES
                kvitirovanieTkvitVsOes(tpkgInFile);
            }
        } else {
            log.info("Подлинность подписи не подтверждена.");
            tpkgIn.setStateId(2);
            tpkgIn.setDirName(brokenDirRelated.toString());

            try {
                Files.copy(path, Path.of(brokenDir.toString(), path.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Ошибка сохранения Тквит.", e);
                return new Result(1, "Ошибка сохранения Тквит.");
            }
            tpkgInRepo.update(tpkgIn);
            return new Result(1, "Подлинность подписи Тквит не подтверждена.");
        }

        return new Result(0, "Тквит успешно загружен.");
    }

    /**
     * Updates OES file states for the TK of the loaded receipt once every TK of the same package
     * has a receipt in the same group.
     */
    private void kvitirovanieTkvitVsOes(TpkgInFile loadedTkvit) {
        try {

            //Если результат равен "Регистрация TK: повторный идентификатор TK", квитанцию игнорируем
            if(loadedTkvit.getResult() != null && loadedTkvit.getResult().equals("Регистрация TK: повторный идентификатор TK")) {
                return;
            }

            TpkgOut tk = tpkgOutRepo.findByGuidTpkg(loadedTkvit.getGuidTpkg());
            String guidPkg = tk.getGuidPkg();

            if(!StringUtils.isEmpty(guidPkg)) {
                List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
                List<TpkgInFile> rightTkvits = new ArrayList<>();
                for(TpkgOut conjugateTk : conjugateTks) {
                    List<TpkgInFile> tkvits = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                    tkvits.stream()
                            .filter(k -> k.getReceiptTypeId().equals(1) && k.getGroupNum().equals(loadedTkvit.getGroupNum()))
                            .forEach(rightTkvits::add);
                }

                // Final reconciliation waits until the count of type-1 receipts in this group
                // equals the number of TKs sharing guidPkg. For example, 3 conjugate TKs with 2
                // matching receipts returns here, and a later receipt triggers the check again.
                // Receipts are counted, not distinct TKs.
                if(conjugateTks.size() != rightTkvits.size()) {
                    return;
                }
            }

            //финальное квитирование =================================================================================
            List<TpkgOutFile> oeses = tpkgOutFileRepo.findByTpkgOutId(tk.getId());

            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
            List<TpkgInFile> rightTkvits = new ArrayList<>();
            for(TpkgOut conjugateTk : conjugateTks) {
                List<TpkgInFile> tkvits = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                tkvits.stream()
                        .filter(k -> k.getReceiptTypeId().equals(1) && k.getGroupNum().equals(loadedTkvit.getGroupNum()))
                        .forEach(rightTkvits::add);
            }

            // One non-empty result in the group marks every OES file of this TK as 4. Otherwise
            // all of them get 3.
            if(rightTkvits.stream().anyMatch(k -> !StringUtils.isEmpty(k.getResult()))) {
                oeses.forEach(o -> {
                    o.setStateId(4);
                    tpkgOutFileRepo.update(o);
                });
            } else {
                oeses.forEach(o -> {
                    o.setStateId(3);
                    tpkgOutFileRepo.update(o);
                });
            }
        } catch (Exception e) {
            log.error("Ошибка при квитировании Тквит.", e);
        }
    }

}
