/*
 * Keeps the registry of report records. Each add method builds a Report from incoming data, copies
 * the report file into the storage directory, saves the record, then links it to the current user
 * and sets its access rows; the save must come before the linking because the link rows reference
 * the saved report. Status changes from PACKED to FORMED also reach the parent multi-zip record
 * named by reportId. Deletion removes the storage directory before the database row, and walks
 * nested reports depth-first. getStoredReportFile hands out a temporary copy of the stored file
 * and, when that file is absent, fetches it from the plugin and stores it first.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.GetReportFileException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrException;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.report.RepAccess;
import ru.ixravik.uc.uccontainer.model.db.report.RepUsr;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.ReportSourceEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepAccessRepository;
import ru.ixravik.uc.uccontainer.repo.report.RepUsrRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.tpkg.ConveyorInfo;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.web.PluginClient;

@Service
public class ReportReestrServiceImpl implements ReportReestrService {
	private static final Logger log = LoggerFactory.getLogger(ReportReestrServiceImpl.class);
	
	private final PluginClient pluginClient;
	private final PluginsRegister pluginsRegister;
	private final DeltaUsersRepository deltaUsersRepository;
	private final RepAccessRepository repAccessRepository;
	private final ProfileDBService profileDBService;
	private final RepUsrRepository repUsrRepository;
	private final ReportRepository reportRepository;
	private final AppSettingsService appSettingsService;
	private final ConfigProperties configProperties;
	private final LoggerAPIService loggerAPIService;
	
	@Override
	public Report addReportFromOes(TpkgOut tpkgOut, Oes oes, String pluginId, String pluginVersion)
			throws OesFileException, ReportReestrException {
		// The record starts from the Oes metadata; the fields set below mark it as a packed disk
		// upload bound to the outgoing transport package and to the plugin that produced it.
		Report report = ReportUtils.getReportByOesInfo(oes.getOesInfo());
		report.setRepName("Документ, загруженный с диска");
		report.setSourceForm(ReportSourceEnum.HDD);
		report.setStatusReport(StatusReport.PACKED.getCode());
		report.setTpkgOutId((long) tpkgOut.getId().intValue());
		report.setPluginId(pluginId);
		report.setPluginVersion(pluginVersion);
		// The file is stored before the save, so any field this call changes on the report is
		// written by the save below.
		ReportReestrUtils.storeReportFile(report, oes.getOesFilePath(),
				appSettingsService.getStoragePath().toAbsolutePath());
		reportRepository.save(report);
		// A null access list here means the report ends up accessible only to the current user.
		repUsrLinks(report);
		putReportAccess(report, null);
		return report;
	}
	
	@Override
	public void repUsrLinks(Report report) {
		if (report == null) {
			return;
		}
		Optional<RepUsr> repUsrOptional = repUsrRepository.findByReport(report);
		if (repUsrOptional.isPresent()) {
			RepUsr repUsr = repUsrOptional.get();
			repUsr.setUsers(profileDBService.getCurrentDeltaUserWCreate());
			repUsrRepository.save(repUsr);
		} else {
			RepUsr repUsr = RepUsr.builder()
					.report(report)
					.users(profileDBService.getCurrentDeltaUserWCreate()).build();
			repUsrRepository.save(repUsr);
		}
	}
	
	@Override
	public void putReportAccess(Report report, List<String> users) {
		if (configProperties.getReportAccess() == null 
				|| configProperties.getReportAccess().trim().equalsIgnoreCase("no")
				|| configProperties.getReportAccess().trim().equalsIgnoreCase("0")) {
			log.debug("report access option is off (delta.config: delta.report.access.use:no), clear report access user list.");
			users = new ArrayList<>();
		}
		log.debug("start add Report Access {}", users);
		if (report == null) {
			log.warn("while set report access report is null");
			return;
		}
		List<RepAccess> repAccesses = repAccessRepository.findByReport(report);
		// Collectors.toMap throws IllegalStateException if two rows of this report share one user.
		Map<DeltaUsers, RepAccess> currentAccessMap = repAccesses.stream().collect(Collectors.toMap(RepAccess::getUser, 
				Function.identity()));
		log.debug("read current repAccesses {}", repAccesses);
		// Both a null argument and the disabled option reach this point as an empty list.
		if (users == null) {
			users = new ArrayList<>();
		}
		DeltaUsers currentDeltaUser = profileDBService.getCurrentDeltaUserWCreate();

		// The list is copied so that adding the current user's uid leaves the caller's list
		// unchanged.
		List<String>  uids = new ArrayList<>(users);
		uids.add(currentDeltaUser.getUid());
		// Uids with no matching DeltaUsers row drop out here and get no access row.
		List<DeltaUsers> newUsersList = deltaUsersRepository.findAllByUserid(uids);
		log.debug("formed new list of users {}", newUsersList);
		List<RepAccess> toDel = new ArrayList<>();
		List<RepAccess> toAdd = new ArrayList<>();
		log.debug("comp del access list");
		currentAccessMap.forEach((deltaUsers, repAccess) -> {
			// Membership depends on DeltaUsers equality, the same equality the map keys use.
			if (!newUsersList.contains(deltaUsers)) {
				toDel.add(repAccess);
			}
		});
		log.debug("comp add access list");
		newUsersList.forEach(deltaUsers -> {
			if (!currentAccessMap.containsKey(deltaUsers)) {
				toAdd.add(new RepAccess(report, deltaUsers));
			}
		});
		List<RepAccess> addedAccesess = new ArrayList<>();
		// Stale rows are deleted before the new ones are saved.
		repAccessRepository.deleteAll(toDel);
		repAccessRepository.saveAll(toAdd).forEach(addedAccesess::add);
		log.debug("finish addReportAccess, now to report {} have accesses: {}", report.getId(), newUsersList);
	}
	
	@Override
	public Report addReportFromConveyorInfo(Path filePath, TpkgOut tpkgOut,
			List<TpkgOutFile> tpkgOutFiles, ConveyorInfo conveyorInfo,
			String conveyorPluginId, String pluginVersion)
			throws ReportReestrException {
		Report report = ReportUtils.getReportByConveyorInfo(conveyorInfo);
		try {
			report.setDateForm(MyFileUtils.getLastModifiedTime(filePath));
		} catch (IOException e) {
			// A failure to read the file time aborts the add before anything is stored or saved.
			throw new ReportReestrException(e);
		}
		report.setRepName("Документ, загруженный с диска");
		report.setSourceForm(ReportSourceEnum.HDD);
		report.setStatusReport(StatusReport.PACKED.getCode());
		report.setTpkgOutId((long) tpkgOut.getId().intValue());
		report.setPluginId(conveyorPluginId);
		report.setPluginVersion(pluginVersion);
		// The last package file with a non-blank guid wins. Example: guids "", "g1", "g2" in that
		// order leave "g2".
		tpkgOutFiles.forEach(tpkgOutFile -> {
			if (StringUtils.hasText(tpkgOutFile.getGuid())) {
				report.setGuid(tpkgOutFile.getGuid());
			}
		});
		ReportReestrUtils.storeReportFile(report, filePath,
				appSettingsService.getStoragePath().toAbsolutePath());
		reportRepository.save(report);
		repUsrLinks(report);
		putReportAccess(report, null);
		return report;
	}
	
	@Override
	public void setReportStatusFormed(Report report) {
		if (report.getStatusReport().equals(StatusReport.PACKED.getCode())) {
			report.setStatusReport(StatusReport.FORMED.getCode());
			report.setTpkgOutId(null);
			reportRepository.save(report);
		}
		if (report.getReportId() != null) {
			// reportId points at the parent multi-zip record, which is promoted under the same
			// PACKED-only rule.
			Optional<Report> optionalMultiZip = reportRepository.findById(report.getReportId());
			if (optionalMultiZip.isPresent()) {
				if (optionalMultiZip.get().getStatusReport().equals(StatusReport.PACKED.getCode())) {
					log.info("Устанавливаем статус FORMED multiZip в реестре: id={}", report.getReportId());
					optionalMultiZip.get().setStatusReport(StatusReport.FORMED.getCode());
					optionalMultiZip.get().setTpkgOutId(null);
					reportRepository.save(optionalMultiZip.get());
				}
			} else {
				log.warn("setReportStatusFormed Не найден multi-zip отчет id = {}", report.getReportId());
			}
		}
	}
	
	@Override
	public void setReportsStatusFormed(List<Long> reportsIds) {
		// Ids with no row are skipped by findAllById without any error.
		reportRepository.findAllById(reportsIds).forEach(this::setReportStatusFormed);
		log.debug("Установлен статус разупакованных отчетов {} \"Сформирован\"", reportsIds);
	}
	
	@Override
	public void deleteReportsPackedFromDisk(Long operId, List<Long> reportsIds) {
		// Only reports that came from disk are deleted. A failure is logged and the loop moves on
		// to the next report.
		for (Report report : reportRepository.findAllById(reportsIds)) {
			try {
				if (ReportSourceEnum.HDD.equals(report.getSourceForm())) {
					deleteReportFinaly(operId, report);
				}
			} catch (ReportReestrException e) {
				log.warn("deleteReportsPackedFromDisk error delete reports: {}", e.getMessage());
			}
		}
	}

	@Override
	public void deleteReportFinaly(Report report) throws ReportReestrException {
		// Without an operation id, no event is logged for the deletion.
		deleteReportFinaly(null, report);
	}

	@Override
	public void deleteReportFinaly(Long operId, Report report) throws ReportReestrException {
		// A report that is null or was never saved is rejected before any file is touched.
		if (report == null || report.getId() == null) {
			log.error("Error deleting report - no report: {}", report);
			throw new ReportReestrException("Ошибка при удалении файлов отчета: ошибка данных, не задан отчет");
		}
		// A nested report takes its whole parent tree with it: all reports under the parent, this
		// one included, and then the parent itself. A report without a parent, or whose parent row
		// is gone, is deleted alone, and its own nested reports are not visited.
		if (report.getReportId() != null) {
			Optional<Report> mainReportOptional = reportRepository.findById(report.getReportId());
			if (mainReportOptional.isPresent()) {
				log.debug("deleteReportFinaly mainReportOptional: {}", mainReportOptional.get());
				deleteNestedReports(operId, mainReportOptional.get());
				deleteOneReportFinaly(operId, mainReportOptional.get());
			} else {
				log.warn("main report {} not found in db", report.getReportId());
				deleteOneReportFinaly(operId, report);
			}
		} else {
			deleteOneReportFinaly(operId, report);
		}
	}

	/**
	 * The directory goes first, so a failure to delete it throws and leaves the database row in
	 * place.
	 */
	private void deleteOneReportFinaly(Long operId, Report report) throws ReportReestrException {
		deleteReportDirWithFiles(report);
		reportRepository.delete(report);
		log.debug("delete finally report {} deleted finally.", report);
		if (operId != null) {
			loggerAPIService.logEvent(operId.longValue(), this.getClass().getName(),
					"Отчет " + report.getId() + " полностью удален.",
					EventStates.EXECUTED.Id());
		}
		log.info("deleted finally report {}", report.getId());
	}

	@Override
	public void deleteNestedReports(Long operId, Report report) throws ReportReestrException {
		// Depth-first: each child's descendants are deleted before the child. The caller deletes
		// the given report itself.
		List<Report> nestedReports = reportRepository.findAllByReportId(report.getId());
		if (!nestedReports.isEmpty()) {
			log.debug("delete from report:{} nestedReports: {} ", report.getId(), nestedReports);
		}
		for (Report nestedReport: nestedReports) {
			deleteNestedReports(operId, nestedReport);
			deleteReportDirWithFiles(nestedReport);
			reportRepository.delete(nestedReport);
			if (operId != null) {
				loggerAPIService.logEvent(operId.longValue(), this.getClass().getName(),
						"Отчет " + nestedReport.getId() + " полностью удален.",
						EventStates.EXECUTED.Id());
			}
			log.info("delete finally nested report {} deleted finally.", nestedReport.getId());
		}
	}

	/**
	 * A missing directory or an unset fileDir only logs a warning. IO and path errors become
	 * ReportReestrException.
	 */
	private void deleteReportDirWithFiles(Report report) throws ReportReestrException {
		if (report != null && report.getFileDir() != null) {
			try {
				// fileDir is relative to the storage root.
				Path storedReportPath = Path.of(appSettingsService.getStoragePath().toString(), report.getFileDir());
				if (storedReportPath.toFile().exists() && storedReportPath.toFile().isDirectory()) {
					MyFileUtils.deleteDirWithFiles(storedReportPath.toFile());
				} else {
					log.warn("Deleting report dir with files, dir not exists: {}", storedReportPath);
				}
			} catch (IOException | InvalidPathException e) {
				log.error("Error deleting report dir with files:", e);
				throw new ReportReestrException("Ошибка при удалении файлов отчета", e);
			}
		} else {
			log.warn("No report or report not set report dir: {}", report);
		}
	}

	@Override
	public Path getStoredReportFile(Report report) throws ReportReestrException {
		// Путь с ":" (абсолютный) считается некорректным и сбрасывается
		if (report.getFileDir() != null && report.getFileDir().contains(":")) {
			// Both fields are cleared, so the lookup below fails and the file is fetched again
			// from the plugin.
			report.setFileDir(null);
			report.setFileName(null);
		}
		Path storedReportPath = null;
		if (report.getFileDir() != null && report.getFileName() != null) {
			storedReportPath = Path.of(
					appSettingsService.getStoragePath().toString(),
					report.getFileDir(),
					report.getFileName());
		}
		// The caller gets a copy in a temporary directory, never the stored file itself.
		if (storedReportPath != null && storedReportPath.toFile().exists() && storedReportPath.toFile().isFile()) {
			try {
				return MyFileUtils.copyFileToTempDir(storedReportPath);
			} catch (IOException e) {
				throw new ReportReestrException(e);
			}
		}

		Plugin plugin = pluginsRegister.findById(report.getPluginId());
		// файла нет в хранилище - запрашиваем его у расширения и сохраняем в хранилище
		try {
			// The plugin is asked for the file by report date, BIC and form code. The returned
			// file must exist as a regular file before it is stored.
			File reportFile = pluginClient.getReportFile(plugin, report.getDateReport(), report.getBic(), report.getFormCode());
			if (!reportFile.exists() || !reportFile.isFile()) {
				throw new ReportReestrException("Файл отчета не найден после запроса в расширении:" + reportFile.toPath());
			}
			storeReportFile(report, reportFile.toPath());
			// The save persists the fileDir and fileName set by storeReportFile.
			reportRepository.save(report);
			storedReportPath = Path.of(
					appSettingsService.getStoragePath().toString(),
					report.getFileDir(),
					report.getFileName());
			return MyFileUtils.copyFileToTempDir(storedReportPath);
		} catch (GetReportFileException | IOException e) {
			throw new ReportReestrException(e);
		}
	}

	/**
	 * Sets fileDir and fileName from the relative path that storeFiles returns. Example: relative
	 * dir "a/b" with file "r.zip" gives fileDir "a/b" and fileName "r.zip".
	 */
	private Path storeReportFile(Report report, Path filePath) throws ReportReestrException {
		Path storedReportFile = storeFiles(report, filePath);
		report.setFileDir(storedReportFile.getParent().toString());
		report.setFileName(storedReportFile.getFileName().toString());
		return storedReportFile;
	}

	/**
	 * Copies the file into the storage root under the directory computed for the report, keeping
	 * its original file name, and returns the path relative to the storage root.
	 */
	private Path storeFiles(Report report, Path filePath) throws ReportReestrException {
		log.info("Сохранение файла отчета: {}", filePath);
		if (!filePath.toFile().exists()) {
			throw new ReportReestrException("Для сохранения в хранилище отчетов не найден указанный файл отчета:" + filePath);
		}
		Path relativeReportDir = ReportReestrUtils.computeRelativeReportDir(report);
		Path reportDir = Path.of(appSettingsService.getStoragePath().toString(), relativeReportDir.toString());
		String fileName = filePath.getFileName().toString();
		Path reportFilePath = Path.of(reportDir.toString(), fileName);
		try {
			// Missing parent directories are created, and any earlier stored file at the target is
			// removed before the copy overwrites it.
			Files.createDirectories(reportDir);
			ReportReestrUtils.deleteStoredReportFile(reportFilePath);
			Files.copy(filePath, reportFilePath, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.error("ошибка сохранения файла отчета " + e.getMessage(), e);
			throw new ReportReestrException("Ошибка сохранения файла отчета: " + e.getMessage());
		}
		log.info("Место хранения файла отчета: {}", reportFilePath);
		report.setFileDir(relativeReportDir.toString());
		report.setFileName(fileName);
		return Path.of(relativeReportDir.toString(), fileName);
	}

	@Override
	public List<Report> getReportsByIds(Long[] reportIds) throws ReportReestrException {
		if (reportIds == null) {
			throw new ReportReestrException("Не задан список отчетов");
		}
		List<Report> reports = new ArrayList<>();
		for (Long reportId : reportIds) {
			Optional<Report> reportOpt = reportRepository.findById(reportId);
			if (reportOpt.isPresent()) {
				reports.add(reportOpt.get());
			} else {
				log.error("No report in DB by id={}", reportId);
				throw new ReportReestrException("Не найден отчет с идентификатором "
						+ reportId
						+ " в реестре отчетной информации");
			}
		}
		if (reports.size() < reportIds.length) {
			throw new ReportReestrException("Не все отчеты по списку идентификаторов отчетов найдены в реестре отчетной информации");
		}
		return reports;
	}

	/**
	 * Every dependency comes in through the constructor, which lets Spring inject the beans.
	 */
	public ReportReestrServiceImpl(
			final PluginClient pluginClient,
			final PluginsRegister pluginsRegister,
			final DeltaUsersRepository deltaUsersRepository,
			final RepAccessRepository repAccessRepository,
			final ProfileDBService profileDBService,
			final RepUsrRepository repUsrRepository,
			final ReportRepository reportRepository,
			final AppSettingsService appSettingsService,
			final ConfigProperties configProperties,
			final LoggerAPIService loggerAPIService) {
		this.pluginClient = pluginClient;
		this.pluginsRegister = pluginsRegister;
		this.deltaUsersRepository = deltaUsersRepository;
		this.repAccessRepository = repAccessRepository;
		this.profileDBService = profileDBService;
		this.repUsrRepository = repUsrRepository;
		this.reportRepository = reportRepository;
		this.appSettingsService = appSettingsService;
		this.configProperties = configProperties;
		this.loggerAPIService = loggerAPIService;
	}
}
