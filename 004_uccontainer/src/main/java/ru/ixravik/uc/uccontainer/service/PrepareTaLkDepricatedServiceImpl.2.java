package ru.ixravik.uc.uccontainer.service;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.PluginClient;

@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

	private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

	@Autowired
	private PluginClient pluginClient;

	@Autowired
	private ReportRepository reportRepository;

	@Autowired
	private LoggerAPIService loggerAPIService;

	@Autowired
	private ReportReestrAPIService reportReestrAPIService;

	@Override
	public Result createTaLkFromDbWithoutSigners(int reportIds[], int packageOptionId) {
		log.info("start createTaLkFromDbWithoutSigners reportIds={},{}", reportIds, packageOptionId);
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id(), ShellAction.getExtName(),
                ShellAction.getVersion());
		// Option 1 tries to pack all reports into one multiform package and falls back to one
		// package per report when that is refused. Option 2 always packs per report, and any other
		// value ends the action with code 1.
		if (packageOptionId == 1) {
			try {
				Result result = createTaLkFromDbWithoutSignersMultiform(operId, reportIds);
				loggerAPIService.endAction(operId, result);
				return result;
			} catch (CreateTaLkOptionIdException e) {
				log.warn(e.getMessage());
				Result result = createTaLkFromDbWithoutSignersSingleform(operId, reportIds);
				loggerAPIService.endAction(operId, result);
				return result;
			}
		} else
            if (packageOptionId == 2) {
                Result result = createTaLkFromDbWithoutSignersSingleform(operId, reportIds);
                loggerAPIService.endAction(operId, result);
                return result;
            } else {
                Result result = new Result(1, "Недопустимый вариант упаковки.");
                loggerAPIService.endAction(operId, result);
                return result;
            }
	}

	/**
	 * Packs each report separately. A report that is missing or fails is logged and skipped, but a
	 * report without signers or a sign/encrypt failure stops the loop at once. In that case the
	 * Result carries no package ids, even for packages already built.
	 */
	private Result createTaLkFromDbWithoutSignersSingleform(long operId, int[] reportIds) {

		List<Integer> packageIds = new ArrayList<>();
		StringBuilder errorMsgs = new StringBuilder();

		for (Integer reportId : reportIds) {

			Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());
			try {

				if (reportOpt.isPresent()) {
					
					Report report = reportOpt.get();
					
					// Reports with this plugin id stop the whole batch with code 2 before the
					// plugin is asked for signers.
					if(report.getPluginId().equals("10819")) {
						return new Result(2,
								"Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.");
					}
					
					Integer []signersIds = pluginClient.getSignersFromPlugin(report);
					
					if(signersIds == null || signersIds.length ==0) {
						return new Result(2,
								"Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.");
					}
					
					int[] sigIds = Arrays.stream(signersIds).mapToInt(id->id).toArray();
					int tpkgId = processOneOesFromDb(operId, report, sigIds);
					packageIds.add(tpkgId);
				} else {
					// The report id goes only to the log. The returned message contains only the
					// generic text.
					String msg = "Результат упаковки отчета с id = " + reportId + ": " + "ОЭС не найден.";
					log.error(msg);
					errorMsgs.append("ОЭС не найден.");
				}
			} catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
				String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
				log.error("report id = " + reportId);
				log.error(msg, e);
				errorMsgs.append(msg);
			} catch (CreateTaLkNoSignOrEcryptException e) {
				log.warn(e.getMessage());
				return new Result(3, e.getMessage());
			}
		}
        // Code 0 only when no report added an error. Otherwise code 1 with the ids of the packages
        // that were built.
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
	}

	/**
	 * Collects every found report and the union of their signers, then builds a single package.
	 * Missing reports are skipped and the rest are still packed.
	 */
	private Result createTaLkFromDbWithoutSignersMultiform(long operId, int[] reportIds) throws CreateTaLkOptionIdException {
		log.info("createTaLkFromDbWithoutSignersMultiform reportIds={}", reportIds);

		List<Integer> packageIds = new ArrayList<>();
		StringBuilder errorMsgs = new StringBuilder();
		List<Report> reports = new ArrayList<>();
		List<Integer> allSigners = new ArrayList<>();

		// получить все заданные отчеты
        for (Integer reportId : reportIds) {
    
			Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());
			
			if (reportOpt.isPresent()) {

				Report report = reportOpt.get();
				
				if(report.getPluginId().equals("10819")) {
					return new Result(2,
							"Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.");
				}
				
				Integer []signersIds = pluginClient.getSignersFromPlugin(report);
				
				if(signersIds == null || signersIds.length ==0) {
					log.info("Can not get signers from plugin. signersIds={}", signersIds);
					return new Result(2,
							"Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.");
				}
				
				reports.add(report);
				
				// Duplicate signer ids are kept once, so a signer shared by several reports is
				// listed once.
				for(int k=0; k< signersIds.length; k++) {
					if(!allSigners.contains(signersIds[k])) {
						allSigners.add(signersIds[k]);
					}
				}
			} else {
				String msg = "Результат упаковки отчета с id = " + reportId + ": " + "ОЭС не найден.";
				log.error(msg);
				errorMsgs.append("ОЭС не найден.");
			}
		}

		// Sorted ascending, e.g. signers {3,1} and {1,5} give [1,3,5].
		Collections.sort(allSigners);
        int[] sigIds = allSigners.stream().mapToInt(id -> id).toArray();

        // If every report was missing, the list is empty and the count check below throws
        // CreateTaLkOptionIdException. That exception is not caught here, so the caller switches
        // to per-report packing.
        try {
            int tpkgId = processListOesFromDbMultiform(operId, reports, sigIds);
            packageIds.add(tpkgId);
		} catch (CreateTaLkException | CreateTaLkNoFileException | OesFileException e) {
			String msg = String.format("Результат упаковки отчета: %s; ", e.getMessage());
			log.error("reports {} " + reports);
			log.error(msg, e);
			errorMsgs.append(msg);
		} catch (CreateTaLkNoSignOrEcryptException e) {
			log.warn(e.getMessage());
			return new Result(3, e.getMessage(), packageIds);
		}
		if (errorMsgs.length() == 0) {
			return new Result(0, "ТА ЛК успешно сформирован.", packageIds);
		} else {
			return new Result(1, errorMsgs.toString(), packageIds);
		}
	}

	/**
	 * Builds one OES entry per report, plus extra entries when an archive holds several OES files.
	 * It then packs them and marks FORMED reports as PACKED.
	 */
	private int processListOesFromDbMultiform(long operId, List<Report> reports, int[] signers)
			throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkOptionIdException,
			CreateTaLkNoEncryptException, CreateTaLkNoSignException {
		// checked exceptions not declared by this method are rethrown unchanged
		try {
			log.info("Упаковка ТА ЛК из БД мультиформ. Начало.");

			List<Oes> oesList = new ArrayList<>();
			List<Path> files = new ArrayList<>();
			List<Path> otherFiles = new ArrayList<>();
			List<Boolean> attorneys = new ArrayList<>();

			for (Report report : reports) {

				Oes oes = new Oes();
				oes.setReportId(report.getId());
				oesList.add(oes);
				oes.setAttorneyFiles(new ArrayList<>());

				Path oesFilePath = null;
				try {
					oesFilePath = reportReestrAPIService.getStoredReportFile(report);

					// An archive is unpacked and searched for OES files. A plain .xml file is used
					// as the OES directly.
					if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {

						files.add(oesFilePath);
						attorneys.add(false);
						Lists newLists = unpackZips(files, attorneys);

						List<Path> oesFilePathList = seekOESs(newLists.getPaths());

						if (oesFilePathList != null && oesFilePathList.size() == 1) {
							oesFilePath = oesFilePathList.get(0);
							oes.setOesFilePath(oesFilePath);
							oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePath));
							for (Path path : newLists.getPaths()) {
								if (oesFilePath != path)
									otherFiles.add(path);
							}
							oes.setOtherFiles(otherFiles);
						}

						// Each OES after the first becomes its own entry with the same report id.
						// A single report can therefore pass the two-entry check below.
						if (oesFilePathList != null && oesFilePathList.size() > 1) {
							oesFilePath = oesFilePathList.get(0);
							oes.setOesFilePath(oesFilePath);
							oes.setOtherFiles(new ArrayList<>());
							oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(0)));

							for (int i = 1; i < oesFilePathList.size(); i++) {
								Oes oesFilesMulti = new Oes();
								oesList.add(oesFilesMulti);
								oesFilesMulti.setAttorneyFiles(new ArrayList<>());
								oesFilesMulti.setOtherFiles(new ArrayList<>());
								oesFilesMulti.setOesFilePath(oesFilePathList.get(i));
								oesFilesMulti.setReportId(report.getId());
								oesFilesMulti.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(i)));
							}
						}

					} else if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".xml")) {
						oes.setOesFilePath(oesFilePath);
						oes.setOtherFiles(new ArrayList<>());
					}
				} catch (ReportReestrAPIException e) {
					log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
					throw new CreateTaLkException(
							"Не удалось получить файл отчета из реестра отчетной информации.id отчета = " + report.getId()
									+ ": " + e.getMessage());
				} catch (IOException e) {
					log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
					throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
				} catch (CantReadOesFileException e) {
					log.error(
							"Не удалось прочитать файл отчета, полученный из реестра отчетной информации:",
							e);
					throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
				}

				
				// Runs for every report, including .xml ones that got no OesInfo above, and
				// replaces the info already set on the main entry.
				try {
					OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFilePath);
					oes.setOesInfo(oesInfo);
				} catch (CantReadOesFileException e) {
					throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
				}
			}

			// Multiform packing needs at least two OES entries. With fewer, the caller falls back
			// to per-report packing.
			if (oesList.size() < 2)
				throw new CreateTaLkOptionIdException("Количество переданных отчетов не соответствует режиму упаковки");

			try {
				int tpkgId = processingListOesFromDiskMultiform(operId, oesList, signers, computeRoute(reports),1);
				// Only reports still in FORMED are moved to PACKED and saved. Reports in other
				// statuses keep their status.
				reports.forEach(r -> {
					if (r.getStatusReport().equals(StatusReport.FORMED.getCode())) {
						r.setStatusReport(StatusReport.PACKED.getCode());
						reportRepository.save(r);
					}
				});
				log.info("Установлен статус упакованных отчетов \"упакован\"");
				log.info("Упаковка ТА ЛК из БД. Конец.");
				return tpkgId;
			} catch (CreateTaLkNoSignOrEcryptException e) {
				// Reports are marked PACKED even when signing or encryption fails. The exception
				// is then rethrown, and the caller turns it into code 3.
				reports.forEach(r -> {
					if (r.getStatusReport().equals(StatusReport.FORMED.getCode())) {
						r.setStatusReport(StatusReport.PACKED.getCode());
						reportRepository.save(r);
					}
				});
				throw e;
			} catch (Exception e) {
				throw e;
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}
}
