package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.SignTALKException;
import ru.ixravik.uc.uccontainer.model.db.MachineReadPoa;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignRoleCertificate;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Deprecated service that signs a TALK archive once per route step, packs it with every file
 * beside it into an outer archive of the same name, encrypts that archive, and records package and
 * file rows.
 */
@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    @Autowired
    private TpkgOutRepo tpkgOutRepo;

    @Autowired
    private TpkgOutFileRepo tpkgOutFileRepo;

    @Autowired
    private TpkgOutSignRepo tpkgOutSignRepo;

    @Autowired
    private SignTypeRoleRepo signTypeRoleRepo;

    @Autowired
    private ProfileDBService profileDBService;

    @Autowired
    private ProfileService profileService;

    /**
     * Создание подписей для файла по части пакета используя список участвующих подписантов и участвовавших
     * @param innerZipFile
     * @param foundSignRoleCerts - найденные этапы в маршруте части
     * @param countExistsSignFiles - количество файлов .sig
     * @throws SignTALKException
     */
    private void generateSigns(Path innerZipFile, List<SignRoleCertificate> foundSignRoleCerts,
                               List<SignerReplacement> signerReplacements, int countExistsSignFiles, TpkgOut tpkgOut) throws SignTALKException {
        // The archive to sign must exist as a regular file, or nothing is signed.
        File signFileTALK = innerZipFile.toFile();
        if (!signFileTALK.exists() || !signFileTALK.isFile())
            throw new SignTALKException("Невозможно сформировать подпись, отсутствует файла для подписания:" + innerZipFile);
        try {
            // количество имеющихся подписей для файла подписания в папке
            int currentSignCount = countExistsSignFiles;
            log.info("Количество имеющихся подписей: " + currentSignCount);
            // Подписание для каждой подписи по маршруту
            for (SignRoleCertificate foundSignRoleCert : foundSignRoleCerts) {
                Long privateCertFileId = foundSignRoleCert.getPrivateCertificate().getFileId();
                File certFile = profileDBService.pullFile(privateCertFileId);
                // проверка на наличие подписи по маске tpkg + cntSign
                currentSignCount++;
                log.info("номер очередной подписи: " + currentSignCount);
                // Numbering continues after the signatures already present: with 2 existing and
                // the archive "report.zip", the first new file is "report.zip.3.sig", then
                // "report.zip.4.sig".
                Path pathTalkSignFile = Path.of(innerZipFile + "." + currentSignCount + ".sig");
                if (pathTalkSignFile.toFile().exists()) {
                    // A zero-length signature file is treated as a failed earlier attempt, so it
                    // is removed and signed again under the same number.
                    if (pathTalkSignFile.toFile().isFile() && (pathTalkSignFile.toFile().length() == 0)) {
                        log.warn("sign file already exist and its 0, deleting:{}", pathTalkSignFile);
                        Files.deleteIfExists(pathTalkSignFile);
                    }else if(pathTalkSignFile.toFile().isFile() && (pathTalkSignFile.toFile().length() == 0)) {
                        log.warn("sign file already exist and its {} length:{}", pathTalkSignFile.toFile().length(), pathTalkSignFile);
                        setSignIsSetParticipatedSigner(foundSignRoleCert, tpkgOut.getId());
                        continue;
                    }else if (pathTalkSignFile.toFile().isDirectory()) {
                        log.error("On sign file name already exist dir!");
                        throw new SignTALKException("Невозможно сформировать подпись, имя файла подписи совпадает с именем директории:" + pathTalkSignFile);
                    }
                }

                // Формирование подписи
                String cryptcpExePath = profileDBService.getCryptCP();
                CryptTimestampDto cryptTimestampDto = profileService.getCryptTimestampDto();

                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, certFile, cryptTimestampDto);
                cryptoCP.signFile(innerZipFile.toString(), pathTalkSignFile.toString(), true);
                // добавить машинно читаемую доверенность

                addMCHD(innerZipFile, tpkgOut, foundSignRoleCert);

               // The route step is marked signed only after its signature file is written and its
               // MCHD is attached.
               setSignIsSetParticipatedSigner(foundSignRoleCert, tpkgOut.getId());
            }
            log.info("Сборка ТА ЛК с подписями. Конец.");
        } catch (CryptoCPException | IOException e) {
           // Crypto and file errors reach the caller as one exception type.
           throw new SignTALKException(e);
        }
    }

    /**
     * Добавить мчд
     * @param innerZipFile
     * @param tpkgOut
     * @param foundSignRoleCert
     * @throws IOException
     */
    private void addMCHD(Path innerZipFile, TpkgOut tpkgOut, SignRoleCertificate foundSignRoleCert) throws IOException {
        // добавить машинно-читаемую доверенность
        MachineReadPoa machineReadPoa = foundSignRoleCert.getPrivateCertificate().getMachineReadPoa();
        // An MCHD is attached only when its record and both file ids are present; otherwise the
        // signer's signature stands alone.
        if (machineReadPoa != null && machineReadPoa.getXmlFileId() != null && machineReadPoa.getSigFileId() != null) {
            // извлечь мчд и ее подпись
            File mchdFile = profileDBService.pullFile(machineReadPoa.getXmlFileId());
            File mchdFileSig = profileDBService.pullFile(machineReadPoa.getSigFileId());
            // обновить таблицу исходящих подписей
            TpkgOutSign tpkgOutSign = tpkgOutSignRepo.findByTpkgOutIdAndSignTypeRole(tpkgOut.getId(), foundSignRoleCert.getSignTypeRole());
            tpkgOutSign.setMachineReadPoa(machineReadPoa);
            tpkgOutSignRepo.save(tpkgOutSign);
            // перенос мчд и ее подпись в одну папку с ТА ЛК
            Files.move(mchdFile.toPath(), Path.of(innerZipFile.getParent().toString(), machineReadPoa.getXmlFileName()), StandardCopyOption.REPLACE_EXISTING);
            Files.move(mchdFileSig.toPath(), Path.of(innerZipFile.getParent().toString(), machineReadPoa.getSigFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Перенос архива TA_TK_LK в архив матрешку и добавление к нему всех имеющихся подписей из папки пакета
     *
     * @param signedTALK
     */
    private static Path packArchAndSignsToMatrix(Path signedTALK) throws IOException, CreateTaLkException {
        if(signedTALK == null){
            throw new IllegalArgumentException("Не задан архив с отчетом (подписи рядом)");
        }
        Path dirTALK = signedTALK.getParent();

        // получаем данные для zip файла
        String fileName = signedTALK.getFileName().toString();

        if (!dirTALK.toFile().exists()) {
            throw new CreateTaLkException("Отсутствует или недоступна директория хранения ТАЛК: " + dirTALK);
        }
        // Создание временной папки куда переносятся все нужные файлы для создания архива ТАЛК
        Path tempZipDir = Files.createTempDirectory("TALK");

        Path newZip = Path.of(tempZipDir.toString(), fileName);
        try (ZipOutputStream newZOS = new ZipOutputStream(new FileOutputStream(newZip.toFile()) )) {
            for (File file : dirTALK.toFile().listFiles()) {
                // Only plain files are packed, and they are kept (no delete), so the package
                // directory still holds the inner archive, signatures and MCHD files afterwards.
                if (!file.isDirectory()) { // we only zip files, not directories
                    addFileToZip(newZOS, file, false);
                }
            }
        }
        return newZip;
    }

    /**
     * Шифрование файла signedTALK сертификатом криптопро
     * @param signedTALK - путь к ТАЛК
     * @return cryptogramma
     */
    private Path encryptFileTALK(Path signedTALK) throws EcnryptTALKException {
        log.info("Шифрование файла ТА ЛК.");
        // The encrypted file sits beside its source with ".enc" appended: "report.zip" becomes
        // "report.zip.enc".
        File encryptedFile = new File(signedTALK.toString() + ".enc");
        // Загрузка публичного сертификата из БД
        File publicCertificate = profileDBService.getPublicCertificate();
        if (publicCertificate!=null){
            try {
                String cryptcpExePath = profileDBService.getCryptCP();
                CryptTimestampDto cryptTimestampDto = profileService.getCryptTimestampDto();

                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, publicCertificate, cryptTimestampDto);
                cryptoCP.encryptFile(signedTALK.toString(), encryptedFile.getAbsolutePath());
            } catch (CryptoCPException e) {
                throw new EcnryptTALKException(e);
            }
            return encryptedFile.toPath();
        }else {
            log.info("Не найден публичный сертификат КриптоПро.");
            // Without a public certificate nothing is encrypted.
            throw new EcnryptTALKException("Не найден публичный сертификат КриптоПро.");
        }
    }

    /**
     * Шифрование ТА ЛК
     */
    @Override
    public void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException, CreateTaLkException {
        log.info("Шифрование ТА ЛК. начало.");
        if(tpkgOut == null){
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }
        // Only a part in state 6 is encrypted; any other state is rejected before any file is
        // touched.
        if (tpkgOut.getStateId() != 6) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }
        // Шифрование ТАЛК
        try {
            // полное имя директори пакета
            Path taLkDirFullPath = Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName());
            // Полное имя ТА ЛК (архив)
            Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());

            // архив-матрешка с ТА ЛК и всеми файлами из папки пакета (подписи, мчд)
            Path archiveWithSigns = packArchAndSignsToMatrix(innerZipFile);

            // шифрование
            Path encryptedTALK = encryptFileTALK(archiveWithSigns);

            // перенос зашифрованного ТАЛК в папку пакета
            Path encryptedTALKinStore = Path.of(taLkDirFullPath.toString(), encryptedTALK.getFileName().toString());
            // The encrypted file must be in the package directory before the state and file name
            // are saved.
            Files.move(encryptedTALK, encryptedTALKinStore, StandardCopyOption.REPLACE_EXISTING);// overwrite if exists
            // всё успешно сохранить статус части в базу
            tpkgOut.setStateId(1);
            tpkgOut.setFileName(encryptedTALKinStore.getFileName().toString());
            tpkgOutRepo.update(tpkgOut);

            // перенос в папку с пакетом архива
            Path archiveWithSignsinStore = Path.of(taLkDirFullPath.toString(), archiveWithSigns.getFileName().toString());
            // The outer archive has the inner archive's name, so this move replaces the inner
            // archive in the package directory.
            Files.move(archiveWithSigns, archiveWithSignsinStore, StandardCopyOption.REPLACE_EXISTING);// overwrite if exists

            //очистка после шифрования
            try {
                // удаление директории в которой хранились файлы для шифрования
                MyFileUtils.deleteDirWithFiles(archiveWithSigns.getParent().toFile());

                // удалить .sig в каталоге ТАЛК
                MyFileUtils.deleteByExt(taLkDirFullPath.toFile(), ".sig");
            }catch (IOException e){
                log.warn("Шифрование ТАЛК, очистка:" + e.getMessage());
            }
            log.info("Шифрование ТА ЛК. конец.");
        } catch (IOException e) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно. " + e.getMessage(), e);
        }
    }

    /**
     * This form deletes the source file after adding it.
     */
    private static void addFileToZip(ZipOutputStream zip, File file) throws IOException {
        addFileToZip(zip, file.getPath(), file.getName(), true);
    }

    /**
     * @param zip пакет архива
     * @param file файл
     * @param isDelete флаг удаления файла после добавления в архив
     */
    private static void addFileToZip(ZipOutputStream zip, File file, boolean isDelete) throws IOException {
        addFileToZip(zip, file.getPath(), file.getName(), isDelete);
    }

    /**
     * добавить файл(fullFileName) в архив zip и переименновать к аналогу archiveName
     * @param zip - архив
     * @param fullFileName - полное имя файла
     * @param archiveName - имя файла в архиве
     * @param delete - если True то Удалить файл из исходного пути
     */
    private static void addFileToZip(ZipOutputStream zip, String fullFileName, String archiveName, Boolean delete) throws IOException {
        // The whole file is read into memory for the entry.
        zip.putNextEntry(new ZipEntry(archiveName));
        try(FileInputStream fis = new FileInputStream(fullFileName)){
            zip.write(fis.readAllBytes());
        }
        zip.closeEntry();
        if(delete) new File(fullFileName).delete();
    }

    /**
     * Отметить подписанта как участвовавшего в подписании
     * @param participatedSigner - Найденый по маршруту участвовавший в подписи
     * @param tpkgOutId
     */
    private void setSignIsSetParticipatedSigner(SignRoleCertificate participatedSigner, Integer tpkgOutId){
        log.info("Сохранение информации о подписанте {} которые уже участвовали в подписании ТА ЛК: {}", participatedSigner.getId(), tpkgOutId);
         SignTypeRole signTypeRole = participatedSigner.getSignTypeRole();
         TpkgOutSign tos = tpkgOutSignRepo.findByTpkgOutIdAndSignTypeRole(tpkgOutId, signTypeRole);
         // A row already marked signed is not written again.
         if (tos.getIsSigned() != 1) {
             tos.setIsSigned(1);
             tpkgOutSignRepo.save(tos);
         }
    }

    /**
     * Формирование списка подписантов требуемых для текущей части отправляемого пакета
     * @param signers
     * @param tpkgOutId
     */
    private void saveInfoAboutAllRequiredSigners(int[] signers, Integer tpkgOutId) {
        log.info("Сохранение информации о всех необходимых подписантах для данного ТА ЛК.");
        for (int signer : signers) {
            TpkgOutSign tpSign = new TpkgOutSign();
            tpSign.setTpkgOutId(tpkgOutId);
            // A signer id with no matching role still gets a row, with a null role.
            SignTypeRole signTypeRole = signTypeRoleRepo.findById(signer).orElse(null);
            tpSign.setSignTypeRole(signTypeRole);
            tpkgOutSignRepo.save(tpSign);
        }
    }

    /**
     * Вставка записи пакета Out
     *
     * @param pluginId
     * @param pluginVersion
     * @param oes
     * @param tkDirRelatedPath
     * @param ieFileName
     * @param createTime
     * @param optionId
     * @param reportSourceId
     * @param state
     * @return TpkgOutId
     */
    private Integer insertDataToTpkgOut(String pluginId, String pluginVersion, Oes oes, String tkDirRelatedPath, String ieFileName,
                                        LocalDateTime createTime, int optionId, int reportSourceId, int state, String pc_route) throws OesFileException {
        // A single report is wrapped in a list so both forms share one insert path.
        List<Oes> oesList = new ArrayList<>();
        oesList.add(oes);
        return this.insertDataToTpkgOut(pluginId, pluginVersion, oesList, tkDirRelatedPath, ieFileName, createTime, optionId, reportSourceId, state, pc_route);
    }

    private Integer insertDataToTpkgOut(String pluginId, String pluginVersion, List<Oes> oesList, String tkDirRelatedPath, String ieFileName,
                                        LocalDateTime createTime, int optionId, int reportSourceId, int state, String pc_route) throws OesFileException {
        // Every call creates a new package with one part and a fresh random package GUID.
        TpkgOut tpkgOut = TpkgOut.builder()
                .pluginId(pluginId)
                .pluginVer(pluginVersion)
                .dirName(tkDirRelatedPath)
                .fileName(ieFileName)
                .dateCreate(createTime)
                .stateId(state)
                .taskId(2)
                .typeId(2)
                .optId(optionId)
                .srcId(reportSourceId)
                .partCnt(1)
                .guidPkg(" ")
                .pcRoute(pc_route)
                .pcRouteAuto(pc_route)
                .guidTpkg(UUID.randomUUID().toString())
                .build();

        // The returned id links the file rows below and is used to delete the package if a code
        // check fails.
        Integer tpkgOutId = tpkgOutRepo.insert(tpkgOut);

        // разбор кода КО на рег.номер и номер филиала (через "/")
        String regn, filn;
        // Creation times must have exactly this form, to the second, with no fraction or zone;
        // anything else makes the parse below throw.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        for (Oes oes : oesList) {
            OesInfo oesInfo = oes.getOesInfo();
            String kodOrg= oesInfo.getKodOrg();
            // The org code is split at its first "/": "1234/56" gives regn "1234" and filn "56",
            // "1/2/3" gives filn "2/3", and "1234" gives a null filn.
            if(kodOrg.contains("/")){
                regn=kodOrg.substring(0, kodOrg.indexOf('/'));
                filn=kodOrg.substring(kodOrg.indexOf('/')+1);
            }else {
                regn=kodOrg;
                filn=null;
            }

            // проверка значений на соответствие длине
            if(regn!=null && regn.length()>5){
                // The package row already inserted is deleted before throwing.
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:"+kodOrg);
            }
            if(filn!=null && filn.length()>5){
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:"+kodOrg);
            }

            TpkgOutFile tpkgOutFile = TpkgOutFile.builder()
                    .tpkgId(tpkgOutId)
                    .stateId(1)
                    .repType("1")
                    .fileName(oesInfo.getFileName())
                    .guid(oesInfo.getOesGuid())
                    .okud(oesInfo.getOkud())
                    .formCode(oesInfo.getKodForm())
                    .regn(regn)
                    .filn(filn)
                    .dateReport(oesInfo.getReportDate())
                    .dateCreate(LocalDateTime.parse(oesInfo.getDateTimeCreate(),dtf))
                    .reportId(oes.getReportId())
                    .build();

            tpkgOutFileRepo.insert(tpkgOutFile);

            //создание приложения
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
                // Attachments carry only the package id, name, state and the parent report's
                // dates, with no GUID, form code or org code.
                TpkgOutFile tpkgOutAttachFile = TpkgOutFile.builder()
                        .tpkgId(tpkgOutId)
                        .fileName(oesAttachment.getFileName())
                        .stateId(1)
                        .dateReport(oesInfo.getReportDate())
                        .dateCreate(LocalDateTime.parse(oesInfo.getDateTimeCreate(),dtf))
                        .build();
                tpkgOutFileRepo.insert(tpkgOutAttachFile);
            }
        }

        return tpkgOutId;
    }
}
