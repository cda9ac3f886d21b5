/*
 * Implements the incoming-package API by delegating to repositories and to one of three receiving
 * services. Listing queries TpkgInRepo either by explicit ids or by filters, then attaches each
 * package's file list from TpkgInFileRepo. Downloading resolves each package to storage path,
 * directory and file name and returns the files through MyFileUtils.getMultiFiles. receiveTpkgIn
 * validates with checkReceiveParams, then dispatches on receiveMethodId to PersonalCabinetService,
 * ReceivingEmailService or ReceivingFromDirectoryService and returns that service's Result
 * unchanged.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.TpkgInApiDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileStateRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.PersonalCabinetService;
import ru.ixravik.uc.uccontainer.service.ReceivingEmailService;
import ru.ixravik.uc.uccontainer.service.ReceivingFromDirectoryService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class TpkgInApiServiceImpl implements TpkgInApiService {
    private static final Logger log = LoggerFactory.getLogger(TpkgInApiServiceImpl.class);


    private final TpkgInRepo tpkgInRepo;
    private final PersonalCabinetService personalCabinetService;
    private final ReceivingEmailService receivingEmailService;
    private final ReceivingFromDirectoryService receivingFromDirectoryService;
    private final TpkgInFileStateRepo tpkgInFileStateRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final AppSettingsService appSettingsService;

    @Autowired
    public TpkgInApiServiceImpl(TpkgInRepo tpkgInRepo, PersonalCabinetService personalCabinetService,
                                ReceivingEmailService receivingEmailService,
                                ReceivingFromDirectoryService receivingFromDirectoryService,
                                TpkgInFileStateRepo tpkgInFileStateRepo, TpkgInFileRepo tpkgInFileRepo,
                                AppSettingsService appSettingsService) {
        this.tpkgInRepo = tpkgInRepo;
        this.personalCabinetService = personalCabinetService;
        this.receivingEmailService = receivingEmailService;
        this.receivingFromDirectoryService = receivingFromDirectoryService;
        this.tpkgInFileStateRepo = tpkgInFileStateRepo;
        this.tpkgInFileRepo = tpkgInFileRepo;
        this.appSettingsService = appSettingsService;
    }

    @Override
    public Result getTpkgInApiDtoList(List<Integer> ids,
                                      LocalDateTime dateCreateFrom,
                                      LocalDateTime dateCreateTo,
                                      Integer typeId,
                                      Integer receiveMethodId,
                                      Integer stateId,
                                      Integer taskId,
                                      String route) {
        // A non-empty ids list takes priority, and the date, type, method, state, task and route
        // filters are then ignored. Ids with no row are dropped without notice, so the result may
        // be shorter than ids. Both branches return code 0, also for an empty list.
        if (ids != null && !ids.isEmpty()) {
            List<TpkgInApiDto> tpkgInApiDtoList = new ArrayList<>();
            for (Integer id : ids) {
                TpkgInApiDto tpkgInApiDto = tpkgInRepo.getById(id);
                if (tpkgInApiDto != null) {
                    tpkgInApiDtoList.add(tpkgInApiDto);
                }
            }
            getTpkgInFilesApiDto(tpkgInApiDtoList);
            return new Result(0, "Получен список входящих упаковок по списку идентификаторов", tpkgInApiDtoList);
        } else {
            List<TpkgInApiDto> tpkgInApiDtoList = tpkgInRepo.findByParams(dateCreateFrom, dateCreateTo, typeId, receiveMethodId, stateId, taskId, route);
            getTpkgInFilesApiDto(tpkgInApiDtoList);
            return new Result(0, "Получен список входящих упаковок в соответствие с заданными параметрами", tpkgInApiDtoList);
        }
    }

    /**
     * Fills each DTO in place with one repository query per package; a null or empty list does
     * nothing.
     */
    private void getTpkgInFilesApiDto(List<TpkgInApiDto> tpkgInApiDto) {
        if (tpkgInApiDto != null && !tpkgInApiDto.isEmpty()) {
            for (TpkgInApiDto inApiDto : tpkgInApiDto) {
                inApiDto.setTpkgInFileApiDtoList(tpkgInFileRepo.getByTpkgInId(inApiDto.getId()));
            }
        }
    }

    @Override
    public ResponseEntity downloadInPackages(List<Integer> ids) {
        // Unlike the listing, one unknown id aborts the whole download with 404 and no files.
        // Otherwise each file lies at storage/dirName/fileName, e.g. dir "in1" and file "a.zip"
        // give <storage>/in1/a.zip.
        List<Path> fileList = new ArrayList<>();
        for (int id : ids) {
            TpkgIn tpkgIn = tpkgInRepo.findById(id);
            if (tpkgIn == null) {
                return ResponseEntity.notFound().build();
            }
            fileList.add(Path.of(appSettingsService.getStoragePath().toString(), tpkgIn.getDirName(), tpkgIn.getFileName()));


        }
        return MyFileUtils.getMultiFiles(fileList);

    }

    @Override
    public Result receiveTpkgIn(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer taskId, Integer typeId, Integer receiveMethodId, String route, String prefix, String extension, String keyName, String lkEpvvConnectionParamsName) throws InputParameterException, PluginSkziRequestException {
        // This must run before the dispatch: it throws when receiveMethodId is null, so the equals
        // calls below cannot hit a null, and it rejects ids unknown to ReceiveMethodEnum.
        checkReceiveParams(dateCreateFrom, dateCreateTo, taskId, typeId, receiveMethodId, route);
        //взависимости от метода получения вызвать соответсвующий
        if (receiveMethodId.equals(ReceiveMethodEnum.MP.getId())) {
            // The receivers take their arguments in different orders, so keep each call matched to
            // its own service. lkEpvvConnectionParamsName goes only to the MP receiver, and
            // extension only to SP and LD.
            return personalCabinetService.receiveFromLK(dateCreateFrom, dateCreateTo, taskId, typeId, route, prefix, lkEpvvConnectionParamsName,keyName);
        } else if (receiveMethodId.equals(ReceiveMethodEnum.SP.getId())) {
            return receivingEmailService.receiveFromSEP(taskId, typeId, route, prefix, extension, dateCreateFrom, dateCreateTo,keyName);
        }else if (receiveMethodId.equals(ReceiveMethodEnum.LD.getId())) {
            return receivingFromDirectoryService.receiveFromDir(dateCreateFrom, dateCreateTo, taskId, typeId, route, prefix, extension,keyName);
        } else {
            // Reached only for a method id that ReceiveMethodEnum.getById accepts but that is none
            // of MP, SP or LD.
            throw new InputParameterException("Задан некорректный метод приема");
        }
    }

    @Override
    public Result getTpkgInFileStates() {
        // Returns every state from TpkgInFileStateRepo, unfiltered, with code 0.
        return new Result(0, "Статусы файлов внутри входящей упаковки", tpkgInFileStateRepo.findAll());
    }

    @Override
    public void checkReceiveParams(LocalDateTime dateCreateFrom, LocalDateTime dateCreateTo, Integer taskId, Integer typeId, Integer receiveMethodId, String route) throws InputParameterException {
        if (dateCreateFrom == null || dateCreateTo == null) {
            throw new InputParameterException("Не заданы параметры интервала дат создания");
        }
        if (taskId == null) {
            throw new InputParameterException("Не задана задача");
        }
        if (typeId == null) {
            throw new InputParameterException("Не задан тип входящей упаковки");
        }
        if (receiveMethodId == null || route == null) {
            throw new InputParameterException("Не задан метод приема или маршрут");
        }
        if (ReceiveMethodEnum.getById(receiveMethodId) == null) {
            throw new InputParameterException("Задан некорректный метод приема");
        }
    }
}
