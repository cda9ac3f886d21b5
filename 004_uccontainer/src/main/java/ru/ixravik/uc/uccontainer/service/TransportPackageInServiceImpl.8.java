package ru.ixravik.uc.uccontainer.service;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v11;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies1v12;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2;
import ru.ixravik.uc.uccontainer.model.xml.receipt.Ies2v11;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkData;
import ru.ixravik.uc.uccontainer.model.xml.receipt.TkVsReceipt;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

/**
 * Processes incoming receipt files (IES1 and IES2) and matches them against stored outgoing
 * containers and their files, moving both through states.
 */
@Service
public class TransportPackageInServiceImpl implements TransportPackageInService {
    private static final Logger log = LoggerFactory.getLogger(TransportPackageInServiceImpl.class);
    private final TpkgInFileRepo tpkgInFileRepo;
    private final TpkgOutRepo tpkgOutRepo;
    private final TpkgOutFileRepo tpkgOutFileRepo;

    /**
     * Returns true when the receipt was rejected (schema or parse failure) and the error state has
     * been set, and false when it was loaded and matched. The encoding must be a charset name that
     * Charset.forName accepts, or it throws before any validation.
     */
    private boolean processIes1(Path fullBrokenDir, String encoding, TkVsReceipt tk, Path iesPath, TpkgInFile tpkgInFileFound) {
        // Ies1.xml validation
        boolean isIes2v11 = TransportPackageUtils.validateIes1Xmlv11(iesPath.toString(),
                    Charset.forName(encoding));

        boolean isIes2v12 = TransportPackageUtils.validateIes1Xmlv12(iesPath.toString(),
                    Charset.forName(encoding));

        boolean isIes2v13 = TransportPackageUtils.validateIes1Xmlv13(iesPath.toString(),
                    Charset.forName(encoding));

        // The file is accepted if any one of the three schemas passes. The branches below test v11
        // first, then v12, and fall back to the Ies1 model only when neither of those passed.
        if (!isIes2v11 && !isIes2v12 && !isIes2v13) {
            log.info("Ошибка при валидации ИЭС1 по xsd.");
            setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
            return true;
        } else {
            log.info("Валидация ИЭС1 прошла успешно.");

            if (isIes2v11) {
                JAXBContext context2 = null;
                Ies1v11 ies1;

                // A file that passed the schema but fails to unmarshal is treated the same as a
                // schema failure.
                try {
                    context2 = JAXBContext.newInstance(Ies1v11.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies1 = (Ies1v11) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies1 = " + ies1.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС1", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                // This assumes the container has at least one TkData entry. An empty list throws
                // IndexOutOfBoundsException, and only the first entry's original GUID is used.
                tpkgInFileFound.setGuid(ies1.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies1.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies1.getDateTimeControl());
                tpkgInFileFound.setResult(ies1.getResultControl());
                // Receipt type 2 marks an IES1 receipt. IES2 receipts use 3.
                tpkgInFileFound.setReceiptTypeId(2);
                // kvitovka reads guidMsg and guidTpkg, so both must be set before this call.
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                // The receipt is saved before matching. The matching query therefore also returns
                // this record, but the strict isAfter comparison never counts a record against
                // itself.
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes1(tpkgInFileFound, ies1);
            } else if (isIes2v12) {
                JAXBContext context2 = null;
                Ies1v12 ies1;

                try {
                    context2 = JAXBContext.newInstance(Ies1v12.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies1 = (Ies1v12) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies1 = " + ies1.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС1", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies1.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies1.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies1.getDateTimeControl());
                tpkgInFileFound.setResult(ies1.getResultControl());
                tpkgInFileFound.setReceiptTypeId(2);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes1(tpkgInFileFound, ies1);
            } else {
                JAXBContext context2 = null;
                Ies1 ies1;

                try {
                    context2 = JAXBContext.newInstance(Ies1.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies1 = (Ies1) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies1 = " + ies1.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС1", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies1.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies1.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies1.getDateTimeControl());
                tpkgInFileFound.setResult(ies1.getResultControl());
                tpkgInFileFound.setReceiptTypeId(2);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes1(tpkgInFileFound, ies1);
            }
        }
        return false;
    }

    /**
     * Same contract as processIes1. Only two schema versions exist here, and v11 takes precedence
     * if both validate.
     */
    private boolean processIes2(Path fullBrokenDir, String encoding, TkVsReceipt tk, Path iesPath, TpkgInFile tpkgInFileFound) {
        // Ies2.xml validation
        boolean isIes2v11 = TransportPackageUtils.validateIes2Xmlv11(iesPath.toString(),
                    Charset.forName(encoding));

        boolean isIes2v12 = TransportPackageUtils.validateIes2Xmlv12(iesPath.toString(),
                    Charset.forName(encoding));

        if (!isIes2v11 && !isIes2v12) {
            log.info("Ошибка при валидации ИЭС2 по xsd.");
            setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
            return true;
        } else {
            log.info("Валидация ИЭС2 прошла успешно.");

            if (isIes2v11) {
                JAXBContext context2 = null;
                Ies2v11 ies2;

                try {
                    context2 = JAXBContext.newInstance(Ies2v11.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies2 = (Ies2v11) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies2 = " + ies2.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС2", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies2.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies2.getOesRequisites().getGuidOes());
                // For IES2 the control time and result are read from the nested OesData block, not
                // from the root element.
                tpkgInFileFound.setDateCreate(ies2.getOesData().getDateTimeControl());
                tpkgInFileFound.setResult(ies2.getOesData().getResultControl());
                tpkgInFileFound.setReceiptTypeId(3);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes2(ies2);
            } else {
                JAXBContext context2 = null;
                Ies2 ies2;

                try {
                    context2 = JAXBContext.newInstance(Ies2.class);
                    Unmarshaller unmarshaller = context2.createUnmarshaller();
                    ies2 = (Ies2) unmarshaller.unmarshal(iesPath.toFile());

                    log.info("ies2 = " + ies2.toString());
                } catch (JAXBException e) {
                    log.error("Ошибка при чтении данных ИЭС2", e);
                    setIesValidationErrorStateAndSaveFiles(tpkgInFileFound, iesPath.toString(), fullBrokenDir.toString());
                    return true;
                }

                tpkgInFileFound.setGuid(ies2.getGuid());
                tpkgInFileFound.setGuidTpkg(((TkData) tk.getTkDatas().get(0)).getRegistration().getOriginalTkGuid());
                tpkgInFileFound.setGuidMsg(ies2.getOesRequisites().getGuidOes());
                tpkgInFileFound.setDateCreate(ies2.getOesData().getDateTimeControl());
                tpkgInFileFound.setResult(ies2.getOesData().getResultControl());
                tpkgInFileFound.setReceiptTypeId(3);
                if (this.kvitovka(tpkgInFileFound)) {
                    tpkgInFileFound.setStateId(3);
                } else {
                    tpkgInFileFound.setStateId(2);
                }
                tpkgInFileRepo.update(tpkgInFileFound);

                kvitirovanieIes2(ies2);
            }
        }
        return false;
    }

    /**
     * True only when at least one outgoing file has the receipt's message GUID and the outgoing
     * container with the receipt's container GUID exists. This decides state 3 versus 2. The
     * repository must return a list, not null.
     */
    private boolean kvitovka(TpkgInFile tpkgInFile) {
        List<TpkgOutFile> oeses = tpkgOutFileRepo.findByGuid(tpkgInFile.getGuidMsg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(tpkgInFile.getGuidTpkg());

        return !oeses.isEmpty() && originalTk != null;
    }

    /**
     * Applies an IES1 control result to the outgoing files and container it refers to. The stored
     * result must be non-null. A receipt that reports a duplicate message identifier changes
     * nothing.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1 ies1) {
        log.info("Квитирование ИЭС1: " + ies1.toString());

        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            return;
        }

        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        // If there is no matching outgoing container, nothing is updated. The receipt itself stays
        // as saved by the caller.
        if (originalTk == null) {
            return;
        }
        log.info("Информация об исходном ТК: " + originalTk.toString());

        String guidPkg = originalTk.getGuidPkg();
        List<TpkgOutFile> rightOeses = new ArrayList<>();

        // Если в ТК есть guid связанного пакета, то ищем по нему другие ТК и уже в них происходит поиск ОЭС
        // иначе по guid ТК и guidОЭС ищем подходящий ОЭС
        if (!StringUtils.isEmpty(guidPkg)) {
            // Список ТК с таким же guidPkg
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);

            // Список ОЭС, которые подходят по guid
            for (TpkgOut conjugateTk : conjugateTks) {
                // Files with a null GUID are skipped. Matching files from every container in the
                // same package are collected, so one receipt can update files across several
                // containers.
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream()
                        .filter(tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightOeses::add);
            }

            // Список ИЭС1, которые подходят по guid
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                // Every stored receipt found here must have guidMsg and dateCreate set, or the
                // filters below throw NullPointerException.
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                ies1s.stream()
                        .filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightIeses::add);
            }

            // Отфильтруем из вышележащего списка те, у которых поле "Дата/время контроля" больше текущего
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            // Only the latest receipt for a message may change states. For example, a receipt
            // controlled at 10:00 that is processed after one controlled at 10:05 returns here.
            // Two receipts with equal times both pass.
            rightIeses.stream()
                    .filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate()))
                    .forEach(dateCreateGreater::add);

            // Оставляем только самый позднийй ИЭС1
            if (!dateCreateGreater.isEmpty()) {
                return;
            }
        } else {
            // Without a package GUID, the match is limited to files of this one container that
            // carry the receipt's message GUID.
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());

            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
                return;
            }

            rightOeses.addAll(tpkgOutFileList);
        }

        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());

        // If the package branch found no matching files, no state changes and nothing is saved.
        if(!rightOeses.isEmpty() && originalTk != null) {
            log.info("ИЭС1 КодРезКонтроля = " + ies1.getResultCodeControl());
            // Only the exact code "0" counts as accepted, and any other value counts as rejected.
            // A null code throws NullPointerException.
            if (ies1.getResultCodeControl().equals("0")) {
                // Этап - Принят системой УЦ
                for (TpkgOutFile oes : rightOeses) {
                    // Accepted gives file state 5 and container state 3. Rejected gives 6 and 4.
                    // Each file is saved on its own before the container, so a failure partway
                    // leaves some files updated.
                    oes.setStateId(5);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(3);
            } else {
                // Этап - Отвергнут системой УЦ(error)
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(6);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(4);
            }
            tpkgOutRepo.update(originalTk);
        }
    }

    /**
     * Same matching and state rules as the Ies1 overload, applied to the v11 model.
     */
    private void kvitirovanieIes1(TpkgInFile loadedIes1, Ies1v11 ies1) {
        log.info("Квитирование ИЭС1: " + ies1.toString());

        if (loadedIes1.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
            return;
        }

        log.info("Guid исходного ТК = " + loadedIes1.getGuidTpkg());
        TpkgOut originalTk = tpkgOutRepo.findByGuidTpkg(loadedIes1.getGuidTpkg());
        if (originalTk == null) {
            return;
        }
        log.info("Информация об исходном ТК: " + originalTk.toString());

        String guidPkg = originalTk.getGuidPkg();
        List<TpkgOutFile> rightOeses = new ArrayList<>();

        // Если в ТК есть guid связанного пакета, то ищем по нему другие ТК и уже в них происходит поиск ОЭС
        // иначе по guid ТК и guidОЭС ищем подходящий ОЭС
        if (!StringUtils.isEmpty(guidPkg)) {
            // Список ТК с таким же guidPkg
            List<TpkgOut> conjugateTks = tpkgOutRepo.findByGuidPkg(guidPkg);

            // Список ОЭС, которые подходят по guid
            for (TpkgOut conjugateTk : conjugateTks) {
                List<TpkgOutFile> tt = tpkgOutFileRepo.findByTpkgOutId(conjugateTk.getId());
                tt.stream()
                        .filter(tp -> tp.getGuid() != null && tp.getGuid().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightOeses::add);
            }

            // Список ИЭС1, которые подходят по guid
            List<TpkgInFile> rightIeses = new ArrayList<>();
            for (TpkgOut conjugateTk : conjugateTks) {
                // As in the Ies1 overload, these receipts must have guidMsg and dateCreate set.
                List<TpkgInFile> ies1s = tpkgInFileRepo.findByGuidTpkg(conjugateTk.getGuidTpkg());
                ies1s.stream()
                        .filter(ies -> ies.getGuidMsg().equals(loadedIes1.getGuidMsg()))
                        .forEach(rightIeses::add);
            }

            // Отфильтруем из вышележащего списка те, у которых поле "Дата/время контроля" больше текущего
            List<TpkgInFile> dateCreateGreater = new ArrayList<>();
            // A strictly later receipt for the same message blocks this one. Equal control times
            // do not.
            rightIeses.stream()
                    .filter(ies -> ies.getDateCreate().isAfter(loadedIes1.getDateCreate()))
                    .forEach(dateCreateGreater::add);

            // Оставляем только самый позднийй ИЭС1
            if (!dateCreateGreater.isEmpty()) {
                return;
            }
        } else {
            List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(originalTk.getGuidTpkg(), loadedIes1.getGuidMsg());

            if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
                return;
            }

            rightOeses.addAll(tpkgOutFileList);
        }

        log.info("Список связанных ОЭС:");
        log.info(rightOeses.toString());

        if(!rightOeses.isEmpty() && originalTk != null) {
            log.info("ИЭС1 КодРезКонтроля = " + ies1.getResultCodeControl());
            // Only "0" means accepted, and a null code throws NullPointerException.
            if (ies1.getResultCodeControl().equals("0")) {
                // Этап - Принят системой УЦ
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(5);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(3);
            } else {
                // Этап - Отвергнут системой УЦ(error)
                for (TpkgOutFile oes : rightOeses) {
                    oes.setStateId(6);
                    tpkgOutFileRepo.update(oes);
                }
                originalTk.setStateId(4);
            }
            tpkgOutRepo.update(originalTk);
        }
    }
}
