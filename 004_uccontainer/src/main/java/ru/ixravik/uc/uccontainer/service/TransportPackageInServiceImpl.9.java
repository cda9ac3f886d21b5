package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Emessage;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v12;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkData;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkVsReceipt;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.web.SkziClientV2;

@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {
    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);
    private final TpkgInRepo tpkgInRepo;
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgOutRepo tpkgOutRepo;
    private final LoggerAPIService loggerApiService;
    private final TpkgOutFileRepo tpkgOutFileRepo;
    private final SkziClientV2 skziClientV2;

    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1v12 ies1) {
        log.info("Квитирование ИЭС1: " + ies1.toString());
//        Если в результате загрузки ИЭС1 – «Повторный идентификатор ОЭС»
        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС"))
            return;

        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
//        Определить исходный пакет и сопряженные ОЭС, на которые получен ИЭС1
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        // An unknown transport package GUID leaves every state unchanged.
        if (originalTk == null) return;
        log.info("Информация об исходном ТК: " + originalTk.toString());
        String guidPkg = originalTk.getGuidPkg();
        List<TpkgOutFile> rightOeses = new ArrayList<>();
        // With a package GUID set, the search covers every outgoing transport package sharing it.
        // Without one, only files of the original transport package whose GUID matches the message
        // GUID count.
        if (!StringUtils.isEmpty(guidPkg)) {
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);
            for (var conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream()
                        .filter(tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightOeses::add);
            }
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (var conjugateTk : conjugateTks) {
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                ies1s.stream()
                        .filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightIeses::add);
            }

//Если в ИС есть более новый ИЭС1 с таким же GUID (по дате создания)
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            // Only a strictly newer IES1 with the same message GUID anywhere in the group stops
            // processing, so an older receipt cannot overwrite a later result. A receipt with an
            // equal creation time still proceeds.
            rightIeses.stream()
                    .filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate()))
                    .forEach(dateCreateGreater::add);
            if (!dateCreateGreater.isEmpty()) return;


        } else {
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());
            // No matching outgoing file in the original package means nothing is updated.
            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty())
                return;
            rightOeses.addAll(tpkgOutFileList);
        }
        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());
        if (!rightOeses.isEmpty() && originalTk != null) {
            log.info("ИЭС1 КодРезконтроля = " + ies1.getResultCodeControl());
            // Control code "0" sets each matched OES to state 5 and the package to 3. Any other
            // code sets them to 6 and 4.
            if (ies1.getResultCodeControl().equals("0")) {
                for (var oes : rightOeses) {
                    oes.setStateId(5);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(3);
            } else {
                for (var oes : rightOeses) {
                    oes.setStateId(6);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(4);
            }
            tpkgOutRepo.update(originalTk);
        }
    }

    private void kvitirovanieIes2(Ies2 ies2) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        for (TpkgOutFile oes : oeses) {
            if (oes != null) {
                String ies2Result = ies2.getOesData().getCodeResultControl();
                // Codes outside 0–4 leave the state unchanged, but the row is still written back.
                switch (ies2Result) {
                    case "0" -> oes.setStateId(7);
                    case "2", "4" -> oes.setStateId(8);
                    case "1", "3" -> oes.setStateId(9);
                }
                tpkgOutFileRepo.update(oes);
            }
        }
    }

    /**
     * Applies the same code-to-state mapping as the Ies2 overload.
     */
    private void kvitirovanieIes2(Ies2v11 ies2) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(ies2.getOesRequisites().getGuidOes());
        for (var oes : oeses) {
            if (oes != null) {
                String ies2Result = ies2.getOesData().getCodeResultControl();
                switch (ies2Result) {
                    case "0" -> oes.setStateId(7);
                    case "2", "4" -> oes.setStateId(8);
                    case "1", "3" -> oes.setStateId(9);
                }
                tpkgOutFileRepo.update(oes);
            }
        }
    }

    /**
     * Creates a new error row for a package that has none yet, stored under the broken-files
     * directory.
     */
    private void setTkValidationErrorStateAndSaveFile(String tkFile, String brokenDirFull, String brokenDirRelated) {
        String tkFileName = Paths.get(tkFile).getFileName().toString();
        TpkgIn tpkgInError = TpkgIn.builder()
                .fileName(tkFileName)
                .receiveMethodId(1)
                .dateReceive(LocalDateTime.now())
                .typeId(2)
                .stateId(1)
                .procErrId(1)
                .dirName(brokenDirRelated)
                .build();
        // The id returned by this insert is the foreign key of the file row, so the package row
        // must be inserted first.
        int tpktInId = tpkgInRepo.insert(tpkgInError);
        TpkgInFile tpkgInFile = TpkgInFile.builder().tpkgId(tpktInId).fileName(tkFileName).build();
        tpkgInFileRepo.insert(tpkgInFile);
        // A failed copy is only logged. The database rows written above remain.
        try {
            Files.copy(Path.of(tkFile), Path.of(brokenDirFull, tkFileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + tkFile + " в директорию " + brokenDirFull, e);
        }
    }

    public static boolean isSuitableTransportPackage(TkVsReceipt tk) {
        log.info("Проверка: 1) ИмяЗадачи=ОтчетностьКО, 2) Содержит=ИЭС1/ИЭС2, 3) ШифрованиеЭС=Нет/GZIP/Сигнатура");
        // Only the envelope of the first TkData entry is checked. An empty list makes get(0)
        // throw.
        Emessage emessage = tk.getTkDatas().get(0).getEmessage();
        // All three conditions must hold. Comparisons ignore case, so "gzip" and "GZIP" both pass.
        return tk.getTaskName().equalsIgnoreCase("ОтчетностьКО") &&
                (emessage.getEncryption().equalsIgnoreCase("Нет") ||
                        emessage.getEncryption().equalsIgnoreCase("GZIP") ||
                        emessage.getEncryption().equalsIgnoreCase("Сигнатура")) &&
                (emessage.getContains().equalsIgnoreCase("ИЭС1") || emessage.getContains().equalsIgnoreCase("ИЭС2"));
    }

    /**
     * Marks an existing package row as a decoding failure (state 1, error 2) and keeps a copy of
     * the file.
     */
    private void saveBase64DecodeErrorState(TpkgIn tpkgInFound, String tkFile, String brokenDir) {
        tpkgInFound.setStateId(1);
        tpkgInFound.setProcErrId(2);
        tpkgInRepo.update(tpkgInFound);
        try {
            Files.copy(Path.of(tkFile), Path.of(brokenDir, Paths.get(tkFile).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + tkFile + " в директорию " + brokenDir, e);
        }
    }

    private boolean checkSignature(String xml, String authCode, boolean isDaemon) {
        Result canonicalizationResult = skziClientV2.canonicalize(xml);
        log.info("Результат каноникализации xml");
        log.info(canonicalizationResult.toString());
        Result checkCaResult = skziClientV2.checkSig(xml, authCode, isDaemon);
        log.info("Результат проверки кода аутентификации xml");
        if (checkCaResult.getResultCode() != 0)
            log.info(checkCaResult.toString());
        // Both SKZI calls are always made, and the check passes only when both return code 0.
        return canonicalizationResult.getResultCode() == 0 && checkCaResult.getResultCode() == 0;
    }

    /**
     * Marks an existing package row as failing the SKZI check and keeps a copy of the file.
     */
    private void setSkziErrorState(TpkgIn tpkgInFound, Path tkFile, Path brokenDirFull) {
        tpkgInFound.setStateId(2);
        tpkgInFound.setTaskId(2);
        tpkgInRepo.update(tpkgInFound);
        try {
            Files.copy(tkFile, Path.of(brokenDirFull.toString(), tkFile.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + tkFile + " в директорию " + brokenDirFull, e);
        }
    }

    /**
     * Marks a single incoming file row as invalid and copies that file aside.
     */
    private void setIesValidationErrorStateAndSaveFiles(TpkgInFile tpkgInFileFound, String iesFile, String brokenFilesDirestory) {
        tpkgInFileFound.setStateId(1);
        tpkgInFileRepo.update(tpkgInFileFound);
        try {
            Files.copy(Paths.get(iesFile), Path.of(brokenFilesDirestory, Paths.get(iesFile).getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при копировании файла " + iesFile + " в директорию " + brokenFilesDirestory, e);
        }
    }

    @Override
    public Result getTransportPackageIn(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states, Integer pageIndex, Integer pageSize) {
        //Операция "Получение списка входящих пакетов"
        long operId = loggerApiService.beginAction(ShellAction.SHL_GET_LIST_IN_TPKG.id(), ShellAction.getExtName(), ShellAction.getVersion());
        Object data = tpkgInRepo.findByParams(name, dateReceive, tasks, receiveMethods, types, states, pageIndex, pageSize);
        // This is reached only if the query does not throw, so a failing query leaves the logged
        // action unfinished.
        loggerApiService.endAction(operId, "Список входящих упаковок успешно получен.", ActionStates.EXECUTED.Id());
        return new Result(0, "", data);
    }

    @Override
    public Result getTransportPackageInCount(String name, LocalDateTime[] dateReceive, Integer[] tasks, Integer[] receiveMethods, Integer[] types, Integer[] states
    ) {
        // Accepts the same filters as the list query, without paging, so the two results stay
        // consistent.
        return new Result(0, "", tpkgInRepo.findByParamsCount(name, dateReceive, tasks, receiveMethods, types, states));
    }


}
