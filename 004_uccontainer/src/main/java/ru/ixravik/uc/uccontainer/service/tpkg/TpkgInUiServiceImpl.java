/*
 * Serves the UI's views of incoming transport packages and their files. List and count queries go
 * to the UI repositories; the package list and its count both pass the same access user id from
 * getTpkgInAccessUserId. File operations look up a TpkgInFile, then its parent TpkgIn, and build
 * the path as storage root / package dirName / fileName. They then open the file on the host
 * desktop, stream it as an HTTP response through MyFileUtils, or copy it to a target directory.
 * Outcomes come back in Result, with code 0 for success and 1 for failure, or as ResponseEntity
 * for the web variants.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.TpkgInDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiFilters;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgInFileUiRepo;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgInUiRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class TpkgInUiServiceImpl implements TpkgInUiService {
    private static final Logger log = LoggerFactory.getLogger(TpkgInUiServiceImpl.class);
    private final TpkgInRepo tpkgInRepo;
    private final TpkgInUiRepo tpkgInUiRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgInFileUiRepo tpkgInFileUiRepo;
    private final LoggerAPIService loggerApiService;
    private final DeltaSecurityService deltaSecurityService;
    private final ProfileDBService profileDBService;

    /**
     * Supplies both the storage root used in every file path and the access-checking flag read by
     * the filtering helpers.
     */
    private final AppSettingsService appSettingsService;

    @Autowired
    public TpkgInUiServiceImpl(TpkgInRepo tpkgInRepo,
                               TpkgInUiRepo tpkgInUiRepo,
                               TpkgInFileRepo tpkgInFileRepo,
                               TpkgInFileUiRepo tpkgInFileUiRepo, LoggerAPIService loggerApiService,
                               DeltaSecurityService deltaSecurityService, ProfileDBService profileDBService,
                               AppSettingsService appSettingsService) {

        this.tpkgInUiRepo = tpkgInUiRepo;
        this.tpkgInFileUiRepo = tpkgInFileUiRepo;
        this.appSettingsService = appSettingsService;
        this.tpkgInRepo = tpkgInRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.loggerApiService = loggerApiService;
        this.deltaSecurityService = deltaSecurityService;
        this.profileDBService = profileDBService;
    }

    @Override
    public Result getTransportPackageIn(String name, LocalDateTime[] dateReceive,
                                                  Integer[] tasks, Integer[] receiveMethods, Integer[] types,
                                                  Integer[] states, Integer pageIndex, Integer pageSize) {

        // Start time taken only so the debug line can report how long the repository query took.
        final long startAt = System.currentTimeMillis();
        // The access user id goes ahead of the filter arrays; it is null when access checking is
        // off or the user has AIB access, otherwise it is the current user's id.
        final List<TpkgInDto> data = tpkgInUiRepo.findByParams(getTpkgInAccessUserId(), name, dateReceive,
                tasks, receiveMethods, types, states, pageIndex, pageSize);
        // The size is logged as "null" rather than dereferenced, because the repository result is
        // not assumed non-null.
        log.debug("end getTransportPackageIn: {}, time: {}ms", data == null ? "null" : data.size(), System.currentTimeMillis() - startAt);
        return new Result(0, "", data);
    }

    /**
     * Three outcomes: checking disabled gives null; checking enabled with AIB access gives null;
     * checking enabled without AIB access gives the id of the DeltaUsers record from
     * getCurrentDeltaUserWCreate. Both the list and the count call this, so a page and its total
     * are filtered the same way.
     */
    private Long getTpkgInAccessUserId() {
        Long tpkgAccessUserId = null;
        if (appSettingsService.isAccessCheckingEnabled()) {
            log.debug("isAccessCheckingEnabled");
            //если у пользователя есть доступ АИБ - показываем все записи.
            if (deltaSecurityService.hasAIBAccess()) {
                log.debug("user have roles to get all data from table tpkg_out");
            } else {
                //иначе получать доступные пакеты с учетом текущего пользователя.
                final DeltaUsers currentDeltaUser = profileDBService.getCurrentDeltaUserWCreate();
                tpkgAccessUserId = currentDeltaUser.getId();
                log.debug("current userId:{}", tpkgAccessUserId);
            }
        }
        return tpkgAccessUserId;
    }


    @Override
    public Result getTransportPackageInCount(String name, LocalDateTime[] dateReceive, Integer[] tasks,
                                                       Integer[] receiveMethods, Integer[] types,
                                                       Integer[] states) {
        // Uses the same access id and filter arguments as getTransportPackageIn but no paging, so
        // the count covers every matching row.
        return new Result(0, "", tpkgInUiRepo.findByParamsCount(getTpkgInAccessUserId(), name,
                dateReceive, tasks, receiveMethods, types, states));
    }

    @Override
    public Result getTransportPackageInFiles(Integer tpkgId, Integer pageIndex, Integer pageSize) {
        // Pages the files of one package by its tpkgId; getTransportPackageInFilesCount gives the
        // matching total.
        return new Result(0, "", tpkgInFileUiRepo.findDtoByTpkgInId(tpkgId, pageIndex, pageSize));
    }

    @Override
    public Result getTransportPackageInFilesCount(Integer tpkgId) {
        return new Result(0, "", tpkgInFileUiRepo.findByTpkgInIdCount(tpkgId));
    }

    @Override
    public Result openFile(Integer tpkgInFileId) {
        // Two lookups are needed because the file row holds only the package id, and the directory
        // name lives on the package.
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if(tpkgInFile == null) {
            return new Result(1, "Не удалось открыть файл. В реестре (БД) не найден файл.");
        }

        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if( tpkgIn == null) {
            return new Result(1, "Не удалось открыть файл. В реестре (БД) не найден входящий пакет.");
        }

        try {
            // Example: storage root /data, dirName pkg1, fileName a.xml resolves to
            // /data/pkg1/a.xml.
            final Path filePath = Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName());
            if(!filePath.toFile().exists()) {
                log.warn("File: {} not exist in file system.", filePath);
                return new Result(1, "Ошибка при открытии файла. Файл отсутствует на диске:" + filePath);
            }
            log.info("openFile: {}", filePath);
            // Opens the file with the desktop of the machine running this service. Desktop
            // failures such as an unsupported or headless environment land in the catch below and
            // come back as code 1.
            Desktop.getDesktop().open(filePath.toFile());
        } catch (Exception e) {
            log.error(e.toString());
            return new Result(1, "Ошибка при открытии файла. " + e.getLocalizedMessage());
        }
        return new Result(0, "Файл успешно открыт.");
    }

    @Override
    public ResponseEntity<Object> openFileNet(Integer tpkgInFileId) {
        log.info("Просмотр файла квитации в браузере в отдельной вкладке.");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if(tpkgInFile == null) {
            log.info("Не найден соответствующий файл для id = " + tpkgInFileId);
            return ResponseEntity.notFound().build();
        }

        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if( tpkgIn == null) {
            log.info("Не найден соответствующий входящий пакет для id = " + tpkgInFileId);
            return ResponseEntity.notFound().build();
        }

        // getFilenameExtension returns null when the name has no dot, so the null check routes
        // such files to TEXT_PLAIN. "a.XML" matches case-insensitively and is served as
        // APPLICATION_XML; "a.txt" is served as TEXT_PLAIN.
        final String ext = StringUtils.getFilenameExtension(tpkgInFile.getFileName());
        if(ext != null && ext.equalsIgnoreCase("xml")) {
            return MyFileUtils.getFileResponseEntity(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()), MediaType.APPLICATION_XML);
        } else {
            return MyFileUtils.getFileResponseEntity(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()), MediaType.TEXT_PLAIN);
        }
    }

    @Override
    public Result downloadFiles(List<Integer> ids, String targetPath) {
        try {
            for (int id : ids) {
                TpkgInFile tpkgInFile = tpkgInFileRepo.findById(id);
                if(tpkgInFile == null) {
                    return new Result(1, "Не найден соответствующий файл для id = " + id);
                }

                TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
                if( tpkgIn == null) {
                    return new Result(1, "Не найден соответствующий входящий пакет.");
                }

                // The target name is only the file name, so with REPLACE_EXISTING two ids whose
                // files share a name but sit in different packages leave only the later copy.
                Files.copy(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()),
                        Path.of(targetPath, tpkgInFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            log.error(e.toString());
            return new Result(1, "Ошибка скачивания файла");
        }
        return new Result(0, "Файлы выгружены успешно.");
    }

    @Override
    public ResponseEntity<Object> downloadFilesNet(List<Integer> ids) {
        final long operId = this.loggerApiService.beginAction(ShellAction.SHL_GET_TPKG_FILES.id(), ShellAction.getExtName(), ShellAction.getVersion());
        List<Path> fileList = new ArrayList<>();

        for (int id : ids) {
            TpkgInFile tpkgInFile = tpkgInFileRepo.findById(id);
            if(tpkgInFile == null) {
                this.loggerApiService.endAction(operId, "Не найден соответствующий файл для id = " + id, ActionStates.ACTION_ERROR.Id());
                return ResponseEntity.notFound().build();
            }

            TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
            if( tpkgIn == null) {
                this.loggerApiService.endAction(operId, "Не найден соответствующий входящий пакет для id = " + id, ActionStates.ACTION_ERROR.Id());
                return ResponseEntity.notFound().build();
            }

            // All paths are resolved before any event is logged, so a bad id later in the list
            // logs no per-file events at all.
            fileList.add(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()));
        }
        for (Path path : fileList) {
            this.loggerApiService.logEvent(operId, this.getClass().getName(), "Выгрузка файла " + path.getFileName().toString(), EventStates.EXECUTED.Id());
        }
        // The action is marked executed before getMultiFiles builds the response, so the action
        // log does not reflect errors raised while packing the files.
        this.loggerApiService.endAction(operId, "Выгрузка файлов выполнена успешно.", ActionStates.EXECUTED.Id());
        return MyFileUtils.getMultiFiles(fileList);
    }

    @Override
    public ResponseEntity<Object> downloadInPackages(List<Integer> ids) {
        List<Path> fileList = new ArrayList<>();
        for (int id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            if( tpkgIn == null) {
                return ResponseEntity.notFound().build();
            }

            fileList.add(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgIn.getFileName()));
        }
        return MyFileUtils.getMultiFiles(fileList);
    }

    //true если включена проверка доступа пользователя при загрузке листа и пользователь не имеет Роль Администратор.
    private boolean isNeedFilterByUserRole() {
        // Uses hasAdminAIBAccess, unlike getTpkgInAccessUserId, which checks hasAIBAccess.
        return (appSettingsService.isAccessCheckingEnabled() && !deltaSecurityService.hasAdminAIBAccess());
    }

    @Override
    public Result getFilters() {
        UiFilters uiFilters = new UiFilters();
        Map<String, List<String>> lists = new HashMap<>();

        // The flag is computed once so all five distinct-value queries are filtered the same way.
        final boolean isNeedFilterByUserRole = isNeedFilterByUserRole();
        lists.put("transportPackageInStatus", this.tpkgInUiRepo.getDistinctStateName(isNeedFilterByUserRole));
        lists.put("codeForm", this.tpkgInUiRepo.getDistinctCodeEs(isNeedFilterByUserRole));
        lists.put("transportPackageInReceiveMethod", this.tpkgInUiRepo.getDistinctReceiveMethodName(isNeedFilterByUserRole));
        lists.put("transportPackageInPackageType", this.tpkgInUiRepo.getDistinctTypeName(isNeedFilterByUserRole));
        lists.put("pluginNameRus", this.tpkgInUiRepo.getDistinctPluginNameRus(isNeedFilterByUserRole));

        uiFilters.setLists(lists);
        return new Result(0, "данные получены", uiFilters);
    }

    @Override
    public Result getTpkgInDtoList(Long skip, Long take, UiParams uiParams) {
        final long startAt = System.currentTimeMillis();
        // Unlike getTransportPackageIn, no access user id is passed here; any filtering comes from
        // uiParams inside the repository.
        final List<TpkgInDto> list = this.tpkgInUiRepo.getTpkgInDtoList(skip, take, uiParams);
        // A null list is logged as 0 rather than dereferenced.
        log.debug("ui getTpkgOutList data selected, number of tpkgOut:{}", list == null ? 0 : list.size());
        log.debug("getTpkgInDtoList time: {}ms", System.currentTimeMillis() - startAt);
        return new Result(0, "", list);
    }

    @Override
    public Number getCountTpkgIn(UiParams uiParams) {
        return this.tpkgInUiRepo.getCountTpkgInDto(uiParams);
    }
}
