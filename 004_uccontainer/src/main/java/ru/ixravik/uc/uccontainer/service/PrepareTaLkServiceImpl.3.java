package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkOptionIdException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.UnzipException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;

@Service
public class PrepareTaLkServiceImpl implements PrepareTaLkService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkServiceImpl.class);

    private final ReportRepository reportRepository;
    private final ReportReestrAPIService reportReestrAPIService;

    /**
     * Builds one Oes per OES file found across the reports and packs them all into a single
     * package, returning its id. An archive holding several OES files yields several Oes entries
     * that share the report id.
     */
    private int processListOesFromDbMultiform(long operId, List<Report> reports, Integer[] signers, Long signOptionId, boolean isUiShell) throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkOptionIdException, CreateTaLkNoEncryptException, CreateTaLkNoSignException {
        try {
            log.info("Упаковка ТА ЛК из БД мультиформ. Начало.");

            List <Oes>     oesList = new ArrayList<>();
            List <Path>    files = new ArrayList<>();
            List <Path>    otherFiles = new ArrayList<>();
            List <Boolean> attorneys = new ArrayList<>();
            List <Oes>     additionalOesList = new ArrayList<>();

            Path oesFilePath;
            for(Report report:reports){
                Oes oes = new Oes();
                oes.setReportId(report.getId());
                oesList.add(oes);
                oes.setAttorneyFiles(new ArrayList<>());
                try {
                    oesFilePath = reportReestrAPIService.getStoredReportFile(report);
                    if ( (oesFilePath != null) &&
                          oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip") ) {
                        files.add(oesFilePath);
                        attorneys.add(false);
                        Lists newLists;
                        // The archive is unpacked so that the OES files inside it can be found.
                        // Only those files go into the package, not the archive itself.
                        newLists = unpackZips(files, attorneys);
                        List <Path> oesFilePathList = seekOESs(newLists.getPaths());
                        if(oesFilePathList.size() == 1){
                            oesFilePath = oesFilePathList.get(0);
                            oes.setOesFilePath(oesFilePath);
                            oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePath));
                            for(Path path: newLists.getPaths()){
                                if(oesFilePath == path){
                                    continue;
                                }
                                otherFiles.add(path);
                                continue;
                            }
                            oes.setOtherFiles(otherFiles);
                        }
                        // When the archive holds more than one OES, the first one stays on the
                        // current Oes. Each further one gets its own Oes with an empty other-files
                        // list.
                        if(oesFilePathList.size() > 1){
                            oesFilePath = oesFilePathList.get(0);
                            oes.setOesFilePath(oesFilePath);
                            oes.setOtherFiles(new ArrayList<>());
                            oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(0)));
                            for(int i = 1; i < oesFilePathList.size(); i++){
                                Oes oesFilesMulti = new Oes();
                                oesList.add(oesFilesMulti);
                                oesFilesMulti.setAttorneyFiles(new ArrayList<>());
                                oesFilesMulti.setOtherFiles(new ArrayList<>());
                                oesFilesMulti.setOesFilePath(oesFilePathList.get(i));
                                oesFilesMulti.setReportId(report.getId());
                                oesFilesMulti.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(i)));
                            }
                        }
                    }else if ( ( oesFilePath != null) &&
                             oesFilePath.getFileName().toString().toLowerCase().endsWith(".xml") ){
                        oes.setOesFilePath(oesFilePath);
                        oes.setOtherFiles(new ArrayList<>());
                    }
                } catch (ReportReestrAPIException e) {
                    log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
                    throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации." +
                            "id отчета = " + report.getId() + ": " + e.getMessage());
                } catch (IOException | UnzipException e) {
                    log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
                    throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
                } catch (CantReadOesFileException e) {
                    log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
                    throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
                }
                // For a plain XML file this is the only place its info is read. For an archive it
                // reads the first OES found again and overwrites the info set above.
                try {
                    OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFilePath);
                    oes.setOesInfo(oesInfo);
                } catch (CantReadOesFileException e) {
                    throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
                }
            }
            // The count is of OES files, not reports. One archive with three OES files gives 3 and
            // passes, while a single XML report gives 1 and fails.
            if(oesList.size() < 2){
                throw  new CreateTaLkOptionIdException("Количество переданных отчетов не соответствует режиму упаковки");
            }
            try {
                // The route is computed before packing, so reports with differing routes stop the
                // whole call before anything is packed.
                int tpkgId = processingListOesFromDiskMultiform(operId,oesList, signers, signOptionId, computeRoute(reports), 1, isUiShell);
                // Only reports still in FORMED move to PACKED. Reports in any other status are
                // left untouched and not saved.
                reports.forEach(report -> {
                    if(report.getStatusReport().equals(StatusReport.FORMED.getCode())){
                        report.setStatusReport(StatusReport.PACKED.getCode());
                        reportRepository.save(report);
                    }
                });
                log.info("Установлен статус упакованных отчетов \"упакован\"");
                log.info("Упаковка ТА ЛК из БД. Конец.");
                return tpkgId;
            } catch (CreateTaLkNoSignOrEcryptException e){
                reports.forEach(report -> {
                    if(report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                        report.setStatusReport(StatusReport.PACKED.getCode());
                        reportRepository.save(report);
                    }
                });
                throw e;
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Returns the route shared by all reports, or null if any report has none
    private String computeRoute(List<Report> reports) throws CreateTaLkException {
        String route = null;
        for (Report report : reports) {
            // A missing route on the first report returns null at once, and the remaining reports
            // are never compared.
            if (route == null && report.getPcRoute() != null) {
                route = report.getPcRoute();
            } else if (route == null && report.getPcRoute() == null) {
                return null;
            } else if (route != null && !route.equalsIgnoreCase(report.getPcRoute())) {
                throw new CreateTaLkException("Отчеты имеют не одинаковые маршруты, их упаковка в один ТА невозможна.");
            } else if (route != null && report.getPcRoute() == null) {
                return null;
            }
        }
        // An empty shared route is reported as no route.
        if (route != null && route.isEmpty()) {
            return null;
        }
        return route;
    }
}
