package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.BIKRefDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.CurrencyRefDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.KGRKORefDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.MetalRefItemDto;
import ru.ixravik.uc.uccontainer.model.dto.dailyref.PreciousMetalRefDto;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.ContentNsi;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefFile;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Serves classifier metadata and content from the downloaded update directory, and builds update
 * packs for daily classifiers.
 */
@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

    private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

    /**
     * Its parent directory is where update packs are stored and where getRefNsi looks for them.
     */
    private volatile File downloadedClassifierUpdateXmlFile;

    /**
     * Keyed by classifier name. downloadDailyRef changes the stored RefNsi objects in place.
     */
    private volatile Map<String, RefNsi> classifierMap = new HashMap<>();

    /**
     * Получает информацию о версии классификатора
     *
     * @param refName  имя классификатора
     * @param version  версия классификатора
     * @return объект Result
     */
    @Override
    public Result getClassifierVersionInfo(String refName, String version) {
        Result result = null;
        try {
            RefNsi data = getRefNsi(refName, version);
            // getRefNsi returns an empty RefNsi when no pack matches, so a null dateVersion means
            // "not found".
            if (data.getDateVersion() == null) {
                setResponseStatus(404);
                log.error("Не найден классификатор " + refName + " версии " + version);
                result = new Result(1, "Не найден классификатор " + refName + " версии " + version);
            } else {
                result = new Result(0, "Информация из ЦО по классификатору " + refName + " версии " + version, data);
            }
        } catch (IOException | JAXBException | NumberFormatException e) {
            log.error("Ошибка получения информации о загруженном классификаторе", e);
            setResponseStatus(400);
            result = new Result(1, "Некорректные параметры в запросе информации по классификатору " + refName
                    + " версии " + version);
        }
        return result;
    }

    /**
     * Определяет тип файла классификатора и отдает его содержимое либо файл, извлеченный из архива
     *
     * @return содержимое файла классификатора или 404, если файл не найден
     */
    @Override
    public ResponseEntity<Object> getClassifierContentByVersion(String refName, String version, String fileName) {
        try {
            Path arj = extractClassifierByVersion(refName, version);
            if (isArj(arj) || isZip(arj)) {
                Path tempDir = Files.createTempDirectory("delta_");
                Path targetFile = Files.createTempFile(tempDir, "delta_", ".tmp");
                String arjName = isArj(arj) ? extractFromArjByName(arj, fileName, targetFile)
                                            : MyFileUtils.extractEntryFromZip(arj, targetFile, fileName);
                if (arjName != null) {
                    // The extracted entry is renamed to its name inside the archive so the
                    // response carries that name.
                    Path result = Files.move(targetFile, Path.of(targetFile.toFile().getParent(), arjName),
                                                                      StandardCopyOption.REPLACE_EXISTING);
                    return MyFileUtils.getBodyFileAndDeleteParentDir(result.toFile());
                } else {
                    // A null fileName asks for the only entry, so a null result then means the
                    // archive holds more than one file.
                    if (fileName == null) {
                        log.error("Файлов в классификаторе " + refName + ", " + version + " более одного");
                    } else {
                        log.error("Файл " + fileName + " не найден в классификаторе " + refName + ", " + version);
                    }
                }
                // Reached only when no entry was returned; removes both the temporary directory
                // and the directory of the extracted archive.
                FileUtils.deleteDirectory(tempDir.toFile());
                FileUtils.deleteDirectory(arj.getParent().toFile());
            } else {
                // файл не является архивом - отдаем его как есть
                if (fileName == null || arj.getFileName().toString().equalsIgnoreCase(fileName)) {
                    return MyFileUtils.getBodyFileAndDeleteParentDir(arj.toFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка распаковки обновления классификатора: " + refName + ", " + version, e);
        }
        return ResponseEntity.notFound().build();
    }

    /**
     * Извлекает информацию по классификатору из загруженного пакета обновления
     *
     * @param refName имя классификатора
     * @param version версия классификатора
     * @return информация о классификаторе
     */
    private RefNsi getRefNsi(String refName, String version) throws IOException, JAXBException, NumberFormatException {
        RefNsi ref = new RefNsi();
        Integer suffix = transformDateVersionToInt(version, 0);
        // The pattern matches refName_<version>.* as named in buildNsiUpdatePack. Only the first
        // match is read.
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()),
                refName + "_" + suffix + ".*")) {
            for (Path entry : dir) {   //обрабатывается только первый найденный файл
                Path tempXml = Files.createTempFile("delta_", ".tmp");
                String nameXml = extractSingleEntryByExt(entry, tempXml, metaInfoList);
                // Without a metadata entry the RefNsi stays empty apart from the download date, so
                // its dateVersion is null and the caller answers 404.
                if (nameXml != null) {
                    ref = deserializeUpdateInfo(tempXml.toFile(), RefNsi.class);
                }
                setDownloadDate(ref, entry);
                tempXml.toFile().delete();
                break;
            }
        }
        return ref;
    }

    /**
     * Формирует zip-пакет обновления классификатора из одиночного xml-файла:
     * - файл классификатора переименовывается, к имени добавляется дата версии
     * - тег ContentNsi содержит один тег RefFile с именем этого файла
     * - в zip-пакет добавляются nsi-info.xml и файл классификатора
     * - zip-пакет после формирования перемещается в каталог загруженного обновления классификаторов
     * @param refBodyFile путь к файлу классификатора
     * @param nsiInfo      информация о классификаторе
     * @return путь к zip-пакету
     */
    private Path buildNsiUpdatePack1(Path refBodyFile, RefNsi nsiInfo) throws JAXBException, IOException {
        String dateVersionInt = String.valueOf(transformDateVersionToInt(nsiInfo.getDateVersion(), 19000101));
        refBodyFile = Files.move(refBodyFile, Path.of(refBodyFile.getParent().toString(),
                        nsiInfo.getRefName() + "_" + dateVersionInt + ".xml"), StandardCopyOption.REPLACE_EXISTING);
        Path tempDir = Files.createTempDirectory("delta_");

        Path nsiInfoPath = Path.of(tempDir.toAbsolutePath().toString(), "nsi-info.xml");
        ContentNsi contentNsi = new ContentNsi();
        RefFile file = new RefFile();
        file.setFile(refBodyFile.getFileName().toString());
        contentNsi.setRefFile(List.of(file));
        nsiInfo.setContentNsi(contentNsi);
        nsiInfo.setStatus(null);
        serializeToXml(nsiInfoPath.toFile(), nsiInfo);

        Path targetPath = Path.of(tempDir.toAbsolutePath().toString(), nsiInfo.getRefName() + "_" + dateVersionInt + ".zip");
        MyFileUtils.zipPathList(targetPath, new Path[]{nsiInfoPath, refBodyFile});
        Path result = Files.move(targetPath,
                Path.of(downloadedClassifierUpdateXmlFile.toPath().getParent().toAbsolutePath().toString(),
                        targetPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        FileUtils.deleteDirectory(tempDir.toFile());
        return result;
    }

    /**
     * Формирует zip-пакет обновления классификатора:
     * - для zip-файла тег ContentNsi содержит столько тегов RefFile, сколько файлов в zip
     * - одиночный xml-классификатор переименовывается, к имени добавляется дата версии
     * - в zip-пакет добавляются nsi-info.xml и файл классификатора
     * - zip-пакет после формирования перемещается в каталог загруженного обновления классификаторов
     * @param refBodyFile путь к файлу классификатора
     * @param nsiInfo      информация о классификаторе
     * @return путь к zip-пакету
     */
    private Path buildNsiUpdatePack(Path refBodyFile, RefNsi nsiInfo) throws JAXBException, IOException {
        Path tempDir = Files.createTempDirectory("delta_");
        Path nsiInfoPath = Path.of(tempDir.toAbsolutePath().toString(), "nsi-info.xml");
        ContentNsi contentNsi = new ContentNsi();
        // A zip body is packed as is, with one RefFile per entry it contains. A single file is
        // first renamed so that its name carries the version.
        if (refBodyFile.getFileName().toString().endsWith(".zip")) {
            List<String> contentFileNameList = MyFileUtils.getFileListFromZip(refBodyFile);
            contentNsi.setRefFile(contentFileNameList.stream()
                    .map(s -> new RefFile(null, s)).collect(Collectors.toList()));
        } else {
            RefFile file = new RefFile();
            String dateVersionInt = String.valueOf(transformDateVersionToInt(nsiInfo.getDateVersion(), 19000101));
            refBodyFile = Files.move(refBodyFile, Path.of(refBodyFile.getParent().toString(),
                    nsiInfo.getRefName() + "_" + dateVersionInt + ".xml"), StandardCopyOption.REPLACE_EXISTING);
            file.setFile(refBodyFile.getFileName().toString());
            contentNsi.setRefFile(List.of(file));
        }
        // nsiInfo is the instance held in classifierMap, so the content list and cleared status
        // remain on the shared object after this call.
        nsiInfo.setContentNsi(contentNsi);
        // Status is cleared so that nsi-info.xml is written without it.
        nsiInfo.setStatus(null);
        serializeToXml(nsiInfoPath.toFile(), nsiInfo);
        // The pack name refName_<version as int>.zip is the pattern getRefNsi globs for, so both
        // must use the same conversion.
        Path targetPath = Path.of(tempDir.toAbsolutePath().toString(),
                nsiInfo.getRefName() + "_" + transformDateVersionToInt(nsiInfo.getDateVersion(), 19000101) + ".zip");
        MyFileUtils.zipPathList(targetPath, new Path[]{nsiInfoPath, refBodyFile});
        // The pack goes next to the downloaded update file and replaces any earlier pack of the
        // same classifier and version.
        Path result = Files.move(targetPath,
                Path.of(downloadedClassifierUpdateXmlFile.toPath().getParent().toAbsolutePath().toString(),
                        targetPath.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        // Removes nsi-info.xml and the zip's temporary folder. The body file stays in the caller's
        // directory.
        FileUtils.deleteDirectory(tempDir.toFile());
        return result;
    }

    /*
    замена / на . в дате валютных курсов
     */
    private static String convertDailyRefDateToVersion(String refDate) {
        return refDate.replace('/', '.');
    }

    /**
     * Скачивает ежедневный классификатор (курсы валют, курсы драгметаллов, КГРКО, БИК) и формирует из него
     * пакет обновления. Для драгметаллов, КГРКО и БИК при неудаче пробуются до 30 предыдущих дат.
     * @param refName имя классификатора
     * @param date дата
     * @return путь к пакету обновления или null
     */
    @Override
    public Path downloadDailyRef(String refName, LocalDate date) {
        Path resultPath = null;
        try {
            Path xmlTempDir = Files.createTempDirectory("delta_");
            Path targetXml = Path.of(xmlTempDir.toAbsolutePath().toString(), refName + ".xml");
            RefNsi refNsi = classifierMap.get(refName);
            LocalDate metDate = date;
            int tryCount = 0;
            // A name matching no case leaves resultPath null. The temporary directory is still
            // removed.
            switch (refName.toUpperCase()) {
                case "CURCOURS":
                    // Currency rates get a single attempt with no fallback to earlier dates. A
                    // response without a date builds no pack and sends no refresh.
                    downloadFile(CurrencyRefDto.getLink(date), targetXml);
                    CurrencyRefDto curRefDto = deserializeXml(targetXml, CurrencyRefDto.class);
                    if (curRefDto.getDate() != null) {
                        refNsi.setDateVersion(convertDailyRefDateToVersion(curRefDto.getDate()));
                        refNsi.setDateStart(refNsi.getDateVersion());
                        resultPath = buildNsiUpdatePack(targetXml, refNsi);
                        // Clients are notified only after a pack has been built.
                        sendToSocket("nsi", "refresh");
                    }
                    break;
                case "METCOURS":
                    while (true) {
                        // At most 30 attempts: the requested date, then each previous day back to
                        // date minus 29.
                        if (tryCount >= 30) break;
                        downloadFile(PreciousMetalRefDto.getLink(metDate), targetXml);
                        PreciousMetalRefDto metRefDto = deserializeXml(targetXml, PreciousMetalRefDto.class);
                        if (metRefDto.getToDate() != null && metRefDto.getItems() != null && metRefDto.getItems().size() > 0) {
                            // The version comes from the first item's date, not from the date that
                            // was requested.
                            refNsi.setDateVersion(((MetalRefItemDto) metRefDto.getItems().get(0)).getDate());
                            refNsi.setDateStart(refNsi.getDateVersion());
                            resultPath = buildNsiUpdatePack(targetXml, refNsi);
                            sendToSocket("nsi", "refresh");
                            break;
                        }
                        metDate = metDate.minusDays(1);
                        ++tryCount;
                    }
                    break;
                case "KGR":
                    while (true) {
                        if (tryCount >= 30) break;
                        String link = KGRKORefDto.getLink(metDate);
                        String fileName = link.substring(link.lastIndexOf('/'));
                        Path targetKGRKO = Path.of(xmlTempDir.toAbsolutePath().toString(), fileName);
                        try {
                            // The version is set before the download so the log in the catch names
                            // the date being tried. After 30 failed days the shared RefNsi keeps
                            // the oldest date tried.
                            refNsi.setDateVersion(metDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                            downloadFile(KGRKORefDto.getLink(metDate), targetKGRKO);
                            // Only a file that exists after the download counts as success.
                            // Otherwise the previous day is tried.
                            if (targetKGRKO != null && targetKGRKO.toFile().exists()) {
                                refNsi.setDateStart(refNsi.getDateVersion());
                                resultPath = buildNsiUpdatePack(targetKGRKO, refNsi);
                                sendToSocket("nsi", "refresh");
                                break;
                            }
                        } catch (Exception e) {
                            log.error("Классификатор КГРКО не загружен за дату {}", refNsi.getDateVersion(), e);
                        }
                        metDate = metDate.minusDays(1);
                        ++tryCount;
                    }
                    break;
                case "BIK":
                    while (true) {
                        if (tryCount >= 30) break;
                        String link = BIKRefDto.getLink(metDate);
                        String fileName = link.substring(link.lastIndexOf('/'));
                        Path targetBIK = Path.of(xmlTempDir.toAbsolutePath().toString(), fileName);
                        try {
                            refNsi.setDateVersion(metDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
                            downloadFile(BIKRefDto.getLink(metDate), targetBIK);
                            if (targetBIK != null && targetBIK.toFile().exists()) {
                                refNsi.setDateStart(refNsi.getDateVersion());
                                resultPath = buildNsiUpdatePack(targetBIK, refNsi);
                                sendToSocket("nsi", "refresh");
                                break;
                            }
                        } catch (Exception e) {
                            log.error("Классификатор БИК не загружен за дату {}", refNsi.getDateVersion(), e);
                        }
                        metDate = metDate.minusDays(1);
                        ++tryCount;
                    }
                    break;
            }
            // Deletes the downloaded bodies; built packs were already moved out.
            FileUtils.deleteDirectory(xmlTempDir.toFile());
        } catch (IOException | URISyntaxException | JAXBException e) {
            log.error("Ошибка загрузки ежедневного справочника", e);
            resultPath = null;
        }
        return resultPath;
    }


    /**
     * Must run on a request thread. Outside one, getRequestAttributes() returns null and the cast
     * dereferences null.
     */
    private void setResponseStatus(int status) {
        HttpServletResponse response = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
        if (response != null) response.setStatus(status);
    }

}
