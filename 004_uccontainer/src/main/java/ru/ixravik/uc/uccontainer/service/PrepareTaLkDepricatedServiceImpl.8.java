package ru.ixravik.uc.uccontainer.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    @Autowired
    private TpkgOutRepo tpkgOutRepo;

    @Autowired
    private SignTypeRoleRepo signTypeRoleRepo;

    @Autowired
    private LoggerAPIService loggerAPIService;

    @Autowired
    private ProfileService profileService;

    @Autowired
    private TransportPackageOutService transportPackageOutService;

    /**
     * Copies the report into a new folder TA_LK/<form code>/<report date as ddMMyyyy>_<createTime
     * as ddMMyyyy_HHmmss>/incoming_files under the storage path, and returns the part below the
     * storage path. A read failure, a failed directory creation or a failed copy is rethrown as
     * CreateTaLkException.
     */
    private String saveFilesToIncommingDir(Path oesFile, LocalDateTime createTime) throws CreateTaLkException {
        // обработка исключений при сохранении папок, копировании и извлечении.
        OesInfo oesInfo;
        try {
            oesInfo = TransportPackageUtils.readOesInfo(oesFile);
        } catch (CantReadOesFileException e) {
            throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
        }
        log.info(oesInfo.toString());
        DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss");
        String dateReport = oesInfo.getReportDate().format(df);
        String createTimeStr = createTime.format(dtf);
        // createTime is formatted down to the second, so two calls for the same form and report
        // date within one second get the same folder.
        Path tkDirRelatedPath = Path.of("TA_LK", oesInfo.getKodForm(), dateReport + "_" + createTimeStr);
        Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString(), "incoming_files");
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }
        // Создаем копию файла
        Path copyFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
        try {
            // No copy options are given, so an existing file with the same name makes the copy
            // fail with an IOException instead of overwriting it.
            Files.copy(oesFile, copyFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
        }
        return tkDirRelatedPath.toString();
    }

    /**
     * Deletes the parent directory of each path, not just the file. When several paths share a
     * parent, only the first one deletes it; the exists check skips the rest. The first
     * IOException ends the loop, so later directories stay.
     */
    private void deleteTmpFiles(List<Path> paths) {
        try {
            for (Path path : paths) {
                if (path.toFile().getParentFile().exists() && path.toFile().getParentFile().isDirectory()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
    }

    /**
     * Role ids with no row in signTypeRoleRepo are left out of the message. The result code is
     * always 1.
     */
    private Result certificatesNotFoundResponse(List<Integer> notFound) {
        StringBuilder msg = new StringBuilder();
        msg.append("Не найдены личные сертификаты для следущих ролей подписантов: ");
        notFound.forEach(n -> {
            Optional<SignTypeRole> r = signTypeRoleRepo.findById(n);
            if (r.isPresent()) {
                msg.append(r.get().getName());
                msg.append(", ");
            }
        });
        return new Result(1, msg.toString());
    }


    /**
     * Returns false for a null info or a null type. The type is compared without regard to case.
     */
    private boolean isOko(OesInfo oesInfo) {
        return oesInfo != null && oesInfo.getOesType() != null && oesInfo.getOesType().equalsIgnoreCase("Отчетность КО");
    }

    /**
     * Returns the href of a schemaRef element only when an element with local name xbrl was seen
     * and the href starts with the cbr.ru iss prefix, otherwise null. Prefixes are ignored, so
     * both xbrl and xbrli:xbrl match. The whole document is read, and the last schemaRef href
     * found is the one checked and returned.
     */
    private String isPped(Path filePath) throws CantReadOesFileException {
        log.info("Считывание атрибутов отчета " + filePath.toAbsolutePath().toString());
        // файл с отчетом (xml)
        String fileName = filePath.getFileName().toString();
        // начальный тэг <xbrl> или <xbrli:xbrl>
        boolean startTagIsXbrli = false;
        // атрибут xlink:href начинается с http://www.ixravik.ru/xbrl/iss
        boolean secondTagIsLink = false;
        String xlinkValue = null;
        try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // DTD processing and external entities are turned off, so the parser never loads
            // outside resources named in the report.
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(fileName, fis);
            while (xmlReader.hasNext()) {
                if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("xbrl")) {
                    startTagIsXbrli = true;
                }
                // второй тэг - вложенный schemaRef
                xmlReader.next();
                if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("schemaRef")) {
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                        String attrValue = xmlReader.getAttributeValue(i);
                        if (xmlReader.getAttributeLocalName(i).equals("href")) {
                            secondTagIsLink = attrValue.startsWith("http://www.ixravik.ru/xbrl/iss");
                            xlinkValue = attrValue;
                        }
                    }
                }
            }
            xmlReader.close();
        } catch (IOException | XMLStreamException ex) {
            throw new CantReadOesFileException("Файл не найден или ошибка при чтении.", ex);
        }
        if (startTagIsXbrli && secondTagIsLink) {
            return xlinkValue;
        }
        return null;


    }

    /**
     * Writes the list.xml inventory. DocType 1 is the report, 2 are its attachments, 3 are
     * attorney files. GUIDs are put in braces, and file names are written without extensions.
     * Attorney files get a new random UUID on every call, so two runs give different files. A
     * write failure is only logged, and the caller is not told.
     */
    private void createListXml(OesInfo oesInfo, Path listXmlPath, List<Path> attorneyFiles) {
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);
        String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                "1", "xml", oesInfo.getOesGuid(), FileNameUtils.getBaseName(oesInfo.getFileName()));
        stb.append(oesFileInfo);
        for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
            String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "2", oesAttachment.getExtension(), oesAttachment.getGuid(), FileNameUtils.getBaseName(oesAttachment.getFileName()));
            stb.append(fileInfo);
        }
        for (Path attorneyFile : attorneyFiles) {
            String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID().toString(), FileNameUtils.getBaseName(attorneyFile.getFileName().toString()));
            stb.append(attorneyFileInfo);
        }
        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath, stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
        }

    }


    /**
     * Same layout as createListXml, but for several reports. Each report's entries are followed by
     * its own attachments and attorney files, in list order.
     */
    private void createListXmlMultiform(List<Oes> oesList, Path listXmlPath) {
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);
        for (Oes oesFiles: oesList) {
            OesInfo oesInfo = oesFiles.getOesInfo();
            List<Path> attorneyFiles = oesFiles.getAttorneyFiles();

            String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "1", "xml", oesInfo.getOesGuid(), FileNameUtils.getBaseName(oesInfo.getFileName()));
            stb.append(oesFileInfo);
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
                String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "2", oesAttachment.getExtension(), oesAttachment.getGuid(), FileNameUtils.getBaseName(oesAttachment.getFileName()));
                stb.append(fileInfo);
            }
            for (Path attorneyFile : attorneyFiles) {
                String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID().toString(), FileNameUtils.getBaseName(attorneyFile.getFileName().toString()));
                stb.append(attorneyFileInfo);
            }

        }
        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath, stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
        }

    }


    /**
     * Matches the file name only, not the directory. With duplicates the last match wins, and it
     * returns null when nothing matches.
     */
    private Path searchAttachFile(String attachFileName, List<Path> otherFiles) {
        Path foundFilePath = null;
        for (Path otherFile : otherFiles) {
            if (otherFile.getFileName().toString().equals(attachFileName)) {
                foundFilePath = otherFile;
            }
        }
        return foundFilePath;
    }


    /**
     * Packages that are all TE go to the transport package service, and packages that are all LK
     * are bundled here. A null or empty list, or a mix of types, gives 404. Each package is loaded
     * from the repository once per type check.
     */
    @Override
    public ResponseEntity<Object> downloadTaToSignInOtherMachine(List<Integer> tpkgIds) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA_DELTA.id(), ShellAction.getExtName(), ShellAction.getVersion());
        if (tpkgIds == null || tpkgIds.isEmpty()) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Нет пакетов для выгрузки", EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Нет пакетов для выгрузки", ActionStates.ACTION_ERROR.Id());
            return ResponseEntity.notFound().build();
        }
        boolean isAllTk = true;
        for (int i = 0; i < tpkgIds.size(); i++) {
            TpkgOut t = tpkgOutRepo.findById(tpkgIds.get(i));
            if (!t.getTypeId().equals(TpkgOutTypeEnum.TE.getId()))
                isAllTk = false;
        }
        if (isAllTk) return transportPackageOutService.downloadOutPackage(tpkgIds);
        boolean isAllTaLk = true;
        for (int i = 0; i < tpkgIds.size(); i++) {
            TpkgOut t = tpkgOutRepo.findById(tpkgIds.get(i));
            if (!t.getTypeId().equals(TpkgOutTypeEnum.LK.getId()))
                isAllTaLk = false;
        }
        if (!isAllTaLk) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Выгрузка разнотипных пакетов не предусмотрена.", EventStates.WARNING.Id());
            loggerAPIService.endAction(operId, "Выгрузка разнотипных пакетов не предусмотрена.", ActionStates.WARNING.Id());
            return ResponseEntity.notFound().build();
        }
        return downloadMultipleTA(tpkgIds, operId);
    }

    /**
     * With one id, any failure gives 404. With several, failed packages are left out, and their
     * file names are listed in the closing log entry. The action still ends as EXECUTED.
     */
    private ResponseEntity<Object> downloadMultipleTA(List<Integer> tpkgIds, long operId) {
        if (tpkgIds.isEmpty()) return ResponseEntity.notFound().build();
        if (tpkgIds.size() == 1) {
            Path zipPath;
            try {
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgIds.get(0));
                zipPath = downloadOneTA(tpkgOut, operId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return ResponseEntity.notFound().build();
            }
            return MyFileUtils.getFileResponseEntity(zipPath, MediaType.APPLICATION_OCTET_STREAM);
        }
        List<Path> allZips = new ArrayList<>();
        List<String> errorFiles = new ArrayList<>();
        for (Integer tpkgId: tpkgIds) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
            Path zip;
            try {
                zip = downloadOneTA(tpkgOut, operId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errorFiles.add(tpkgOut.getFileName());
                continue;
            }
            allZips.add(zip);
        }
        // If every package failed, allZips is empty when it is passed here.
        ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(allZips);
        if (errorFiles.isEmpty()) {
            loggerAPIService.endAction(operId, "Выгрузка исходящих упаковок выполнена успешно.", ActionStates.EXECUTED.Id());
        } else {
            loggerAPIService.endAction(operId, "Следующие упаковки не были выгружены " + errorFiles.toString(), ActionStates.EXECUTED.Id());
        }
        return responseEntity;
    }
}
