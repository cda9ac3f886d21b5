package ru.ixravik.uc.uccontainer.service;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInReceiveMethodRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInTypeRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgTaskRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {
    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);

    private final TpkgInRepo tpkgInRepo;
    private final TpkgTaskRepo tpkgTaskRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgInTypeRepo tpkgInTypeRepo;
    private final TpkgInStateRepo tpkgInStateRepo;
    private final TpkgInReceiveMethodRepo tpkgInReceiveMethodRepo;
    private final LoggerAPIService loggerApiService;
    @Autowired
    private ProfileService profileService;

    @Override
    public Result deleteTransportPackageIn(Collection<Integer> ids) {
        long operId = loggerApiService.beginAction(ShellAction.SHL_DEL_IN_TPKG.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        // Ids are handled one at a time. Each one's disk files are removed before its database
        // rows. The first disk failure ends the whole action with an error, so earlier ids stay
        // deleted and later ids are left as they were.
        for (Integer id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByTpkgInId(id);
            try {
                // A package's contained files are removed before the package file itself. A
                // missing directory or file name only logs a warning and does not stop the
                // deletion.
                for (TpkgInFile tpkgInFile : tpkgInFiles) {
                    if (tpkgIn != null && tpkgIn.getDirName() != null &&
                            tpkgInFile.getFileName() != null) {
                        if (tpkgIn.getTypeId().intValue() == 3) {
                            // For type 3, a storage folder named "dir" is removed together with its parent
                            Path pathOfIK = Path.of(profileService.getStoragePath().toString(),
                                    tpkgIn.getDirName());
                            // For a directory name such as "abc/dir", this recursively deletes
                            // storage/abc, not just the "dir" folder. On later iterations for the
                            // same package the folder is already gone, and deleteDirectory then
                            // does nothing.
                            if (pathOfIK.getFileName().equals(Paths.get("dir"))) {
                                FileUtils.deleteDirectory(pathOfIK.getParent().toFile());
                            } else {
                                // deleteIfExists treats an already missing file as success, so a
                                // delete that was interrupted part-way can be run again.
                                Files.deleteIfExists(Path.of(profileService.getStoragePath().toString(),
                                        tpkgIn.getDirName(), tpkgInFile.getFileName()));
                            }
                        } else {
                            Files.deleteIfExists(Path.of(profileService.getStoragePath().toString(),
                                    tpkgIn.getDirName(), tpkgInFile.getFileName()));
                        }
                    } else {
                        log.warn("При удалении файла входящего транспортного пакета: " +
                                "директория хранения или файл входящего пакета не заданы в БД");
                    }
                }
                if (tpkgIn != null && tpkgIn.getDirName() != null &&
                        tpkgIn.getFileName() != null) {
                    Files.deleteIfExists(Path.of(profileService.getStoragePath().toString(),
                            tpkgIn.getDirName(), tpkgIn.getFileName()));
                } else {
                    log.warn("При удалении входящего транспортного пакета: " +
                            "директория или файл входящего пакета не заданы в БД");
                }
            } catch (Exception e) {
                log.error(e.toString());
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Ошибка при удалении " + tpkgIn.getFileName() + ":" + e.getLocalizedMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerApiService.endAction(operId, "Ошибка при удалении " + tpkgIn.getFileName(),
                        ActionStates.ACTION_ERROR.Id());
                return new Result(1,
                        "Ошибка при удалении " + tpkgIn.getFileName() + " :" + e.getLocalizedMessage());
            }
            // Database rows are removed only after every file operation for this id succeeded.
            // File rows are removed before the package row, so no file row is left for a deleted
            // package.
            tpkgInFileRepo.deleteByTpkgInId(id);
            tpkgInRepo.deleteById(id);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Удаление данных из репозитрия (БД)",
                    EventStates.EXECUTED.Id());
        }
        // This is reached only when every id succeeded. An empty collection still opens and closes
        // a successful action.
        loggerApiService.endAction(operId, "Входящий транспортный пакет успешно удален.",
                ActionStates.EXECUTED.Id());
        return new Result(0);
    }

    @Override
    public Result getTransportPackageInFiles(Integer tpkgId, Integer pageIndex, Integer pageSize) {
        return new Result(0, "", tpkgInFileRepo.findDtoByTpkgInId(tpkgId, pageIndex, pageSize));
    }

    @Override
    public Result getTransportPackageInFilesCount(Integer tpkgId) {
        return new Result(0, "", tpkgInFileRepo.findByTpkgInIdCount(tpkgId));
    }

    @Override
    public Result openFile(Integer tpkgInFileId) {
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if (tpkgInFile == null) {
            return new Result(1, "Не удалось открыть файл. В реестре (БД) не найден файл.");
        }
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if (tpkgIn == null) {
            return new Result(1, "Не удалось открыть файл. В реестре (БД) не найден входящий пакет.");
        }
        try {
            Path filePath = Path.of(profileService.getStoragePath().toString(), tpkgIn.getDirName(),
                    tpkgInFile.getFileName());
            // The existence check runs first so the user gets a message naming the missing path.
            // Without it, the user would see a generic error from the desktop call.
            if (!filePath.toFile().exists()) {
                log.warn("File: {} not exist in file system.",filePath.toString());
                return new Result(1, "Ошибка при открытии файла. Файл отсутствует на диске:" + filePath.toString());
            }
            log.info("openFile: {}", filePath.toString());
            // This opens the file on the machine running the service. In a headless environment
            // the call throws, and the catch below turns that into an error Result.
            Desktop.getDesktop().open(filePath.toFile());
        } catch (Exception e) {
            log.error(e.toString());
            return new Result(1,
                    "Ошибка при открытии файла. " + e.getLocalizedMessage());
        }
        return new Result(0, "Файл успешно открыт.");
    }

    @Override
    public ResponseEntity<Object> openFileNet(Integer tpkgInFileId) {
        log.info("Просмотр файла квитации в браузере в отдельной вкладке.");
        TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
        if (tpkgInFile == null) {
            log.info("Не найден соответствующий файл для id = " + tpkgInFileId);
            return ResponseEntity.notFound().build();
        }
        TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
        if (tpkgIn == null) {
            log.info("Не найден соответствующий входящий пакет для id = " + tpkgInFileId);
            return ResponseEntity.notFound().build();
        }
        // The file is always served as XML, whatever it contains.
        return MyFileUtils.getFileResponseEntity(Path.of(profileService.getStoragePath().toString(),
                        tpkgIn.getDirName(), tpkgInFile.getFileName()),
                MediaType.APPLICATION_XML);
    }

    @Override
    public Result downloadFiles(List<Integer> ids, String targetPath) {
        try {
            // Copying stops at the first unknown id or I/O error. Files already copied stay in
            // targetPath.
            for (int id : ids) {
                TpkgInFile tpkgInFile = tpkgInFileRepo.findById(id);
                if (tpkgInFile == null) {
                    return new Result(1, "Не найден соответствующий файл для id = " + id);
                }
                TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
                if (tpkgIn == null) {
                    return new Result(1, "Не найден соответствующий входящий пакет.");
                }
                // Only the bare file name is used at the target. Two ids whose files share a name
                // leave only the later copy, because REPLACE_EXISTING overwrites.
                Files.copy(Path.of(profileService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgInFile.getFileName()),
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
        List<Path> fileList = new ArrayList<>();
        // All ids are resolved before anything is sent. One unknown file or package makes the
        // whole request return 404.
        for (int id : ids) {
            TpkgInFile tpkgInFile = tpkgInFileRepo.findById(id);
            if (tpkgInFile == null) {
                return ResponseEntity.notFound().build();
            }
            TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
            if (tpkgIn == null) {
                return ResponseEntity.notFound().build();
            }
            fileList.add(Path.of(profileService.getStoragePath().toString(),
                    tpkgIn.getDirName(), tpkgInFile.getFileName()));
        }
        return MyFileUtils.getMultiFiles(fileList);
    }

    @Override
    public ResponseEntity<Object> downloadInPackages(List<Integer> ids) {
        List<Path> fileList = new ArrayList<>();
        for (int id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            if (tpkgIn == null) {
                return ResponseEntity.notFound().build();
            }
            fileList.add(Path.of(profileService.getStoragePath().toString(),
                    tpkgIn.getDirName(), tpkgIn.getFileName()));
        }
        return MyFileUtils.getMultiFiles(fileList);
    }

    @Override
    public Result getPackageTasks() {
        return new Result(0, "", tpkgTaskRepo.findAll());
    }

    @Override
    public Result getPackageTypes() {
        return new Result(0, "", tpkgInTypeRepo.findAll());
    }

    @Override
    public Result getReceiveMethods() {
        return new Result(0, "", tpkgInReceiveMethodRepo.findAll());
    }

    @Override
    public Result getPackageStates() {
        return new Result(0, "", tpkgInStateRepo.findAll());
    }
}
