package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;

@Service
@RequiredArgsConstructor
public class PrepareTaLkServiceImpl implements PrepareTaLkService{
    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final SignTypeRoleRepo signTypeRoleRepo;

    private boolean isTpkgOutCanBeSended(TpkgOut tpkgOut) throws TpkgOutException {
        if (tpkgOut == null) {
            throw new TpkgOutException("Ошибка исходящей упаковки: упаковка не задана");
        }

        if (tpkgOut.getStateId() == null) {
            throw new TpkgOutException("Ошибка статуса исходящей упаковки: не задан");
        }

        // A package waiting for encryption can be sent regardless of its signs.
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
            return true;
        }

        // подписана как минимум одна подпись
        if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())) {
            // In the signing state at least one sign must be marked signed. An empty sign list, or
            // any other state, gives false.
            List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
            for (var tpkgOutSign : tpkgOutSigns) {
                if (tpkgOutSign.getIsSigned() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private void deleteNonSignSigns(TpkgOut tpkgOut) {
        log.debug("start deleteNonSignSigns");
        List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
        for (TpkgOutSign tpkgOutSign : tpkgOutSigns) {
            // Only signs still marked 0 are removed, so signed records and the ones counted by
            // isTpkgOutCanBeSended stay.
            if (tpkgOutSign.getIsSigned() == 0) {
                log.debug("delete sign: {}", tpkgOutSign);
                tpkgOutSignRepo.delete(tpkgOutSign);
            }
        }
    }

    private static void addFileToZip(ZipOutputStream zip, File file, boolean isDelete) throws IOException {
        addFileToZip(zip, file.getPath(), file.getName(), isDelete);
    }

    private static void addFileToZip(ZipOutputStream zip, String file, String archiveName, Boolean delete) throws IOException {

        var ent = new ZipEntry(archiveName);
        zip.putNextEntry(ent);
        // The whole file is read into memory and written as one entry. The entry is closed before
        // the source file is deleted.
        try (FileInputStream fis = new FileInputStream(file)) {
            zip.write(fis.readAllBytes());
        }
        zip.closeEntry();

        if (delete) {
            if (!new File(file).delete()) {
                // A failed delete is only logged. The archive entry has already been written.
                log.warn("file {} do not deleted", file);
            }
        }
    }

    private void saveInfoAboutAllRequiredSigners(Integer[] signers, Integer tpkgOutId) {
        log.info("Сохранение информации о всех необходимых подписантах для данного ТА ЛК.");
        for(int signer: signers) {
            TpkgOutSign tpSign = new TpkgOutSign();
            tpSign.setTpkgOutId(tpkgOutId);
            // A role id not found is saved as a null role, not skipped. Each entry, duplicates
            // included, gets its own sign row.
            SignTypeRole signTypeRole = signTypeRoleRepo.findById(signer).orElse(null);
            tpSign.setSignTypeRole(signTypeRole);
            tpkgOutSignRepo.save(tpSign);
        }
    }

    private Integer insertDataToTpkgOut(String pluginId,
                                        String pluginVersion,
                                        Oes oes,
                                        String tkDirRelatedPath,
                                        String ieFileName,
                                        LocalDateTime createTime,
                                        int optionId,
                                        int reportSourceId,
                                        int state,
                                        String pc_route,
                                        Long signOptionId,
                                        boolean isUiShell) throws OesFileException {
        // A single report is wrapped in a list so both paths share one insert routine.
        List<Oes> oesList = new ArrayList<>();
        oesList.add(oes);
        return insertDataToTpkgOut(pluginId, pluginVersion, oesList, tkDirRelatedPath, ieFileName, createTime, optionId, reportSourceId, state, pc_route, signOptionId, isUiShell);
    }

    // обратите внимание, это создает упаковку с массивом отчетов или одним отчетом
    private Integer insertDataToTpkgOut(String pluginId,
                                        String pluginVersion,
                                        List<Oes> oesList,
                                        String tkDirRelatedPath,
                                        String ieFileName,
                                        LocalDateTime createTime,
                                        int optionId,
                                        int reportSourceId,
                                        int state,
                                        String pc_route,
                                        Long signOptionId,
                                        boolean isUiShell) throws OesFileException {
        // данные упаковки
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
                // количество пакетов
                .partCnt(1)
                .guidPkg(" ")
                .pcRoute(pc_route)
                .pcRouteAuto(pc_route)
                .signOptionId(signOptionId)
                .guidTpkg(UUID.randomUUID().toString())
                .uiShell(isUiShell? 1: 0)
                .build();
        // The package is inserted first because its generated id becomes tpkgId of every file row
        // below.
        Integer tpkgOutId = tpkgOutRepo.insert(tpkgOut);

        // Creation times must match this pattern exactly, with no fraction or zone. Otherwise
        // parse throws an unchecked exception after the package row already exists.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        // Each report adds one main file row and one row per attachment, all under the same
        // package id.
        for (Oes oes: oesList) {
            OesInfo oesInfo = oes.getOesInfo();
        // данные файла отчета:
        String kodOrg = oesInfo.getKodOrg();
        String regn;
        String filn;
        // The org code is split at the first slash into the registration and branch numbers, e.g.
        // "1234/5" gives regn "1234" and filn "5". Without a slash, filn stays null.
        if (kodOrg.contains("/")) {
            regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
        } else {
            regn = kodOrg;
            filn = null;
        }

        // регистр. номер не должен - быть больше 5 чисел
        if (StringUtils.hasText(regn)) {
            if (regn.length() > 5) {
                // The package row was inserted before the loop. It is deleted before throwing so
                // the rejected report does not leave a package behind.
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:" + kodOrg);
            }
        }
        if (filn != null) {
            if (filn.length() > 5) {
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:" + kodOrg);
            }
        }

        TpkgOutFile tpkgOutFile = TpkgOutFile.builder()
                .tpkgId(tpkgOutId)
                // для исходящего файла всегда 1
                .stateId(1)
                // признак основного файла
                .repType("1")
                // имя файла
                .fileName(oesInfo.getFileName())
                // guid отчета в оэс
                .guid(oesInfo.getOesGuid())
                // ОКУД
                .okud(oesInfo.getOkud())
                // код формы
                .formCode(oesInfo.getKodForm())
                // рег.номер
                .regn(regn)
                // фил.номер
                .filn(filn)
                // дата отчета
                .dateReport(oesInfo.getReportDate())
                // дата формирования
                .dateCreate(LocalDateTime.parse(oesInfo.getDateTimeCreate(), dtf))
                // внутренний idшник отчета
                .reportId(oes.getReportId())
            .build();


        tpkgOutFileRepo.insert(tpkgOutFile);

        // добавление файлов-вложений в TpkgOutFile
        for (OesAttachment oesAttachment: oesInfo.getAttachments()) {
            TpkgOutFile tpkgOutAttachFile = TpkgOutFile.builder()
                    .tpkgId(tpkgOutId)
                    .fileName(oesAttachment.getFileName())
                    .stateId(1)
                    .dateReport(oesInfo.getReportDate())
                    .dateCreate(LocalDateTime.parse(oesInfo.getDateTimeCreate(), dtf))
                    .build();
            tpkgOutFileRepo.insert(tpkgOutAttachFile);
        }

        }

        return tpkgOutId;
    }

    // удаление временной папки вместе с файлами
    private void deleteTmpFiles(List<Path> paths) {
        try {
            // удаляем папку из пути к одному или списку файлов
            for (Path path: paths) {
                // The parent folder of each path is removed. When several paths share a folder,
                // later iterations find it gone and skip it.
                if (path.toFile().getParentFile().exists() && path.toFile().getParentFile().isDirectory()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
    }

    // проверка, что тип ОЭС - "Отчетность КО"
    private boolean isOko(OesInfo oesInfo) {

        // Comparison ignores case and returns false for a null info or type.
        return oesInfo != null && oesInfo.getOesType() != null &&
                (oesInfo.getOesType().equalsIgnoreCase("Отчетность КО"));
    }

    // формирует файл описи list.xml для одного файла
    private void createListXml(OesInfo oesInfo, Path listXmlPath, List<Path> attorneyFiles) {

        // DocType - тип файла, входящего в состав пакета передачи данных
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);

        // DocType 1 marks the main report, 2 an attachment and 3 a power of attorney. FileName
        // carries the base name only, with the type in FileType, and the GUID is wrapped in
        // braces.
        String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                "1", "xml", oesInfo.getOesGuid(), FileNameUtils.getBaseName(oesInfo.getFileName()));
        stb.append(oesFileInfo);
        for (OesAttachment oesAttachment: oesInfo.getAttachments()) {

            String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "2", oesAttachment.getExtension(), oesAttachment.getGuid(), FileNameUtils.getBaseName(oesAttachment.getFileName()));
            stb.append(fileInfo);
        }
        // добавляем доверенности (если вдруг загружены)
        for (Path attorneyFile: attorneyFiles) {
            String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID(), FileNameUtils.getBaseName(attorneyFile.getFileName().toString()));
            stb.append(attorneyFileInfo);
        }

        stb.append("</lst:InventoryList>");
        try {
            // The file is created or overwritten. A write failure is only logged, so the caller
            // gets no signal.
            Files.writeString(listXmlPath,  stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
        }
    }

    // формирует файл описи list.xml для нескольких файлов
    private void createListXmlMultiform(List<Oes> oesList, Path listXmlPath) {

        // DocType - тип файла, входящего в состав пакета передачи данных
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);

        // добавляем последовательно информацию о каждом файле
        for (Oes oesFiles: oesList) {

            OesInfo oesInfo = oesFiles.getOesInfo();
            // In the multi-report inventory, attorney files are taken from each report separately.
            List<Path> attorneyFiles = oesFiles.getAttorneyFiles();

            String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "1", "xml", oesInfo.getOesGuid(), FileNameUtils.getBaseName(oesInfo.getFileName()));
            stb.append(oesFileInfo);
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {

                String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "2", oesAttachment.getExtension(), oesAttachment.getGuid(), FileNameUtils.getBaseName(oesAttachment.getFileName()));
                stb.append(fileInfo);
            }
            // добавляем доверенности (если вдруг загружены)
            for (Path attorneyFile : attorneyFiles) {
                String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID(), FileNameUtils.getBaseName(attorneyFile.getFileName().toString()));
                stb.append(attorneyFileInfo);
            }

        }

        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath,  stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
        }
    }

    // поиск файла-вложения по его имени
    private Path searchAttachFile(String attachFileName, List<Path> otherFiles){

        Path foundFilePath = null;
        for (Path otherFile: otherFiles) {
            // The match ignores case and does not stop early, so the last matching path wins. If
            // nothing matches, the result is null.
            if (otherFile.getFileName().toString().equalsIgnoreCase(attachFileName)) {
                foundFilePath = otherFile;
            }
        }
        return foundFilePath;

    }

    // пробрасывает проверяемое исключение без объявления его в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked or not, leaves here
        // unchanged. The RuntimeException return type only lets a caller write "throw rethrow$(e)"
        // so the compiler sees the branch end; nothing is ever returned.
        throw (T) thrown;
    }

}
