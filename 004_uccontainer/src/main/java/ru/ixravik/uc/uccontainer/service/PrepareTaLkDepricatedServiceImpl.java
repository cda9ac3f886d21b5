package ru.ixravik.uc.uccontainer.service;
import static ru.ixravik.uc.uccontainer.service.logger.ActionStates.ACTION_ERROR;
import static ru.ixravik.uc.uccontainer.service.logger.ActionStates.EXECUTED;
import static ru.ixravik.uc.uccontainer.service.logger.ActionStates.WARNING;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.GetSignersFromPluginException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.MachineReadPoaRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.PluginClient;

@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    private static final String EXTENSION_ARCH = ".zip";
    private static final String WINDOWS_1251 = "Windows-1251";
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String PPED_PLUGIN_ID = "10819";

    @Autowired
    private TpkgOutRepo tpkgOutRepo;
    @Autowired
    private TpkgOutFileRepo tpkgOutFileRepo;
    @Autowired
    private ModelMapper modelMapper;
    @Autowired
    private TpkgOutSignRepo tpkgOutSignRepo;
    @Autowired
    private SignTypeRoleRepo signTypeRoleRepo;
    @Autowired
    private PluginClient pluginClient;
    @Autowired
    private ReportRepository reportRepository;
    @Autowired
    private PluginsRegister pluginsRegister;
    @Autowired
    private LoggerAPIService loggerAPIService;
    @Autowired
    private ProfileDBService profileDBService;
    @Autowired
    private MachineReadPoaRepository machineReadPoaRepository;
    @Autowired
    private ProfileService profileService;
    @Autowired
    private ReportReestrAPIService reportReestrAPIService;
    @Autowired
    private TransportPackageOutService transportPackageOutService;
    @Autowired
    private TALKSignService talkSignService;

    @Override
    public Result createTaLkFromDiskWithoutSigners(MultipartFile[] multipartFiles, boolean[] attorneys, int packageOptionId) {
        //Начало логгирования
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        List<Path> paths;
        List<Boolean> attorneysList = new ArrayList<>(); //список доверенностей - по порядку файлов
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
            // Attorneys must not be null; the loop dereferences it. The flags are copied only
            // after the files have been saved.
            for(boolean attorney : attorneys){
                attorneysList.add(attorney);
            }
            Lists newLists = unpackZips(paths, attorneysList);
            paths = newLists.getPaths();
            attorneysList = newLists.getAttorneys();
        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Error upload files to tmp dir ", e);
            String msg = "Ошибка при загрузке файлов во временную директорию:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (IOException e) {
            log.error("Error while unpacking uploaded arch ", e);
            String msg = "Ошибка при распаковке загруженного архива с отчетом:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        }

        try {
            List<Path> reportPaths = seekOESs(paths);
            //получение подписантов по файлам-отчетам
            int[] sigIds = getSignersByReports(reportPaths);
            // No report files were found, or no signers were collected. This is reported as a
            // warning with code 2, not as an error.
            if(sigIds == null || sigIds.length == 0){
                String msg = "Нет информации о подписантах отчета. Необходимо заполнить список " +
                        "подписантов до упаковки отчета.";
                loggerAPIService.endAction(operId, msg, WARNING.Id());
                return new Result(2, msg);
            }

            // Result codes: 0 success, 1 error, 2 no signer information, 3 for the
            // no-sign-or-encrypt exception.
            return createTaLkFromDisk(operId, paths, attorneysList, sigIds, packageOptionId);
        } catch (CantReadOesFileException e) {
            log.error("Ошибка при чтении файла отчета", e);
            // Temporary files are removed only on these failure paths. On success the paths are
            // handed over to createTaLkFromDisk.
            deleteTmpFiles(paths);
            String msg = "Ошибка при чтении файла отчета: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (CreateTaLkException e) {
            log.error("Ошибка при упаковке ТАЛК", e);
            deleteTmpFiles(paths);
            String msg = "Ошибка при упаковке ТАЛК: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (GetSignersFromPluginException e) {
            log.warn(e.getMessage());
            deleteTmpFiles(paths);
            String msg = "Нет информации о подписантах отчета. Необходимо заполнить список подписантов до " +
                    "упаковки отчета: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, WARNING.Id());
            return new Result(2, msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            deleteTmpFiles(paths);
            loggerAPIService.endAction(operId, e.getMessage(), WARNING.Id());
            return new Result(3, e.getMessage());
        }
    }

    /**
     * Получение идентификаторов подписантов из плагинов с проверкой равенства идентификаторов разных плагинов
     * @param reportPaths список путей к файлам-отчетам
     * @return массив идентификаторов подписантов, которые использовались при формировании отчетов
     * @throws CantReadOesFileException ошибка при чтении файла, по которому определяется плагин для
     *         получения подписантов
     * @throws GetSignersFromPluginException ошибка при получении подписантов из плагина
     */
    private int[] getSignersByReports(List<Path> reportPaths)
                                            throws CantReadOesFileException, GetSignersFromPluginException {

        // Union of the signer ids over all reports, without duplicates. Example: reports giving
        // [3, 1] and [1, 2] yield [1, 2, 3].
        List<Integer> allSigners = new ArrayList<>();

        for(Path reportPath : reportPaths) {
            Integer[] signersIds;
            OesInfo oesInfo = TransportPackageUtils.readOesHeadInfo(reportPath);
            // The plugin is chosen from the report header. A report that is neither OKO nor has a
            // PPED link value stops the whole call with an exception.
            if (isOko(oesInfo)) {
                signersIds = pluginClient.getSignersFromOkoPlugin(oesInfo);
            } else {
                String linkValue;
                if ((linkValue = isPped(reportPath)) == null) {
                    throw new GetSignersFromPluginException("Не определено расширение(плагин) " +
                            "отчета для получения из него ролей подписантов");
                }
                signersIds = pluginClient.getSignersFromPpedPlugin(linkValue);
            }

            // One report with no signers fails the whole package, even if the other reports
            // returned signers.
            if (signersIds == null || signersIds.length == 0) {
                throw new GetSignersFromPluginException("Не получены роли-подписанты отчета из " +
                        "расширения");
            }

            //собираем уникальные идентификаторы в один список
            for (int i = 0; i < signersIds.length; i++) {
                if(!allSigners.contains(signersIds[i]))
                    allSigners.add(signersIds[i]);
            }

        }

        // Ids are returned in ascending order, whatever order the plugins returned them in.
        Collections.sort(allSigners);

        int[] sigIds = allSigners.stream().mapToInt(i -> i).toArray();

        return sigIds;
    }

    /**
     * Поиск первого файла-отчета среди файлов пакета.
     *
     * @param paths список имен всех файлов пакета
     */
    private Path seekFirstOES(List<Path> paths) throws CantReadOesFileException {
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                try {
                    if(TransportPackageUtils.isOesFile(path)){
                        return path;
                    }
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета.", e);
                }
            }
        }
        throw new CantReadOesFileException("В списке не найден файл отчета");
    }

    /**
     * Поиск всех файлов с отчетами.
     * @param paths список имен всех файлов пакета
     */
    private List<Path> seekOESs(List<Path> paths) throws CantReadOesFileException {
        List<Path> oesList = new ArrayList<>();
        for (Path path : paths) {
            // Only .xml names, compared case-insensitively, are checked for report structure. An
            // xml file that fails the check is logged and skipped. If no report is found, the list
            // is empty and no exception is thrown.
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                try {
                    if(TransportPackageUtils.isOesFile(path)){
                        oesList.add(path);
                    }
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета:" + path);
                }
            }
        }
        return oesList;
    }

    @Data
    @AllArgsConstructor
    private class Lists{
        List<Path> paths;
        List<Boolean> attorneys;
    }
    /**
     * Expands only top-level .zip files and keeps nested archives as they are. Returns paths and
     * attorney flags as parallel lists; a null path is passed through unchanged. Example: files
     * [a.xml, b.zip holding e1 and e2, c.pdf] with flags [false, true, true] give paths [a.xml,
     * e1, e2, c.pdf] and flags [false, false, false, true].
     */
    private Lists unpackZips(List<Path> paths, List<Boolean> attorneysList) throws IOException {
        //распаковываем все архивы уровня 1
        List<Path> newList = new LinkedList<>();
        List<Boolean> newAttorneysList = new ArrayList<>();
        // Index into the original uploaded order, so a flag stays tied to its file even after
        // archives before it have expanded into several entries.
        int i = 0;
        for(Path path : paths){
            // The extension is compared after lower-casing, so ".ZIP" is unpacked too.
            if(path != null && path.getFileName().toString().toLowerCase().endsWith(EXTENSION_ARCH)){
                List<Path> unziped = MyFileUtils.unZip(path, path.getParent());
                newList.addAll(unziped);
                // The archive is removed once its entries have been extracted beside it, so only
                // the extracted files remain in the temporary directory.
                Files.deleteIfExists(path);
                for(Path unzipedPath : unziped){
                    // Entries from an archive are never treated as attorneys, whatever flag the
                    // archive itself carried.
                    newAttorneysList.add(false); //добавляем доверенности. Из распакованных архивов не берем
                }
            } else {
                newList.add(path);
                // If fewer flags than files were sent, the file gets no flag and the attorney list
                // ends up shorter than the path list.
                if(attorneysList.size() > i){ //признак доверенности берется, только если для файла есть позиция
                    newAttorneysList.add(attorneysList.get(i));
                }
            }
            i++;
        }
        return new Lists(newList, newAttorneysList);
    }

    @Override
    public Result createTaLkFromDiskWithSigners(MultipartFile[] multipartFiles, boolean[] attorneys,
                                                int packageOptionId, int[] signers) {
        //Начало логгирования
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        // Checked before anything is written to disk, so an empty signer list leaves no temporary
        // files behind. It is logged as an error although code 2 is returned.
        if(signers == null || signers.length == 0) {
            String msg = "Нет информации о подписантах отчета. Необходимо заполнить список " +
                    "подписантов до упаковки отчета.";
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(2, msg);
        }

        List<Boolean> attorneysList = new ArrayList<>(); //список доверенностей - по порядку файлов
        // Attorneys must not be null, because the loop dereferences it. Flags follow the order of
        // the uploaded files.
        for(boolean attorney : attorneys){
            attorneysList.add(attorney);
        }

        List<Path> paths;
        try {
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
            Lists newLists = unpackZips(paths, attorneysList);
            paths = newLists.getPaths();
            attorneysList = newLists.getAttorneys();
        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Ошибка при загрузке файлов.", e);
            loggerAPIService.endAction(operId, "Ошибка при загрузке файлов.", ACTION_ERROR.Id());
            return new Result(1, "Ошибка при загрузке файлов.");
        } catch (IOException e) {
            log.error("Ошибка при распаковке загруженного архива с отчетом.", e);
            loggerAPIService.endAction(operId,
                    "Ошибка при распаковке загруженного архива с отчетом.", ACTION_ERROR.Id());
            return new Result(1, "Ошибка при распаковке загруженного архива с отчетом.");
        }

        Result createResult;
        try {
            createResult = createTaLkFromDisk(operId, paths, attorneysList, signers, packageOptionId);
        } catch (CreateTaLkException e) {
            loggerAPIService.endAction(operId, "Ошибка формирования ТА.", ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        } catch (CreateTaLkNoSignOrEcryptException e) {
            loggerAPIService.endAction(operId, e.getMessage(), WARNING.Id());
            return new Result(3, e.getMessage());
        }

        // A non-exceptional result is logged as executed only for code 0. Any other code closes
        // the action as an error.
        if(createResult.getResultCode() != 0) {
            loggerAPIService.endAction(operId, createResult.getMessage(), ACTION_ERROR.Id());
        } else {
            loggerAPIService.endAction(operId, "ТА сформирован", EXECUTED.Id());
        }

        return createResult;
    }

}
