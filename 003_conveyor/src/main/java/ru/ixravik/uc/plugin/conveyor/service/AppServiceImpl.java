/*
 * Spring service that shuts down two external components and wipes the plugin's stored state.
 * stopComponetns hands both stops to the script manager and merges the two results into one.
 * deleteData first clears every listed repository and then removes a fixed set of working
 * directories. The directory names are package-visible statics, with the core directory picked
 * once at class load from the operating system name. Every call therefore deletes the same paths,
 * resolved against the process working directory.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorFuncRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorRoleRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NfoTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportPeriodTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.SignatoriesRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.VisaAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.model.Result;

@Service
public class AppServiceImpl implements AppService {

	final private static Logger log = LoggerFactory.getLogger(AppServiceImpl.class);

	static String REPORT_HOME = "reports";
	static String DATA_DIR = "data";
	static String LOG_DIR = "log";
	static String META_DIR = "meta";

	/**
	 * Default core directory. The static block below swaps it for the Linux name when os.name
	 * contains "linux" in any case: "Linux" gives corelinux, while "Windows 10" keeps corewin.
	 */
	static String REPORT_CORE_HOME = "corewin";

	static {
		if (System.getProperty("os.name").toLowerCase().contains("linux")) {
			REPORT_CORE_HOME = "corelinux";
		}
	}

	static String ATTACHMENTS_DIR = "Attachments";

	/**
	 * Final, package-visible names of JSON files, plus the text of an empty JSON array.
	 */
	final static String VALIDATE_FILE = "Validate.json";
	final static String VALIDATION_INFO_FILE = "ValidationInfo.json";
	final static String NO_ERRORS_RESPONSE = "[]";
	final static String REPORT_FILE = "Report.json";

	/*** Injections ***/

	@Autowired
	ScriptManagerService script;

	@Autowired
	KeyValueRepo keyValueRepo;

	@Autowired
	NfoTypeRepository nfoTypeRepository;

	@Autowired
	ReportTypeRepository reportTypeRepository;

	@Autowired
	ReportPeriodTypeRepository reportPeriodTypeRepository;

	@Autowired
	SignatoriesRepository signatoriesRepository;

	@Autowired
	UserStatusMetaRepository userStatusMetaRepository;

	@Autowired
	ConveyorFuncRepo conveyorFuncRepo;

	@Autowired
	ConveyorRoleRepo conveyorRoleRepo;

	@Autowired
	ReportAgreementRepository reportAgreementRepository;

	@Autowired
	VisaAgreementRepository visaAgreementRepository;

	/*** API ***/

	@Override
	public Result stopComponetns() {

		// Both stop calls run before either result is checked, so the XBRL core is asked to stop
		// even when stopping VKORD fails.
		Result vkord = script.stopVKORD();
		Result xbrl = script.stopXbrlCore();

		// The first non-zero code wins. A VKORD failure is returned as is and hides any XBRL
		// failure, and code 0 from both gives the combined success result.
		if (vkord.getResultCode() != 0) {
			return vkord;
		} else {
			log.info("VKORD остановлен");
		}

		if (xbrl.getResultCode() != 0) {
			return xbrl;
		} else {
			log.info("Ядро XBRL остановлено");
		}

		return new Result(0, "Компоненты остановлены");
	}

	@Override
	public Result deleteData() {

		// в первую очередь - очистить БД
		keyValueRepo.deleteAll();
		signatoriesRepository.deleteAll();
		reportPeriodTypeRepository.deleteAll();
		reportTypeRepository.deleteAll();
		nfoTypeRepository.deleteAll();
		userStatusMetaRepository.deleteAll();
		conveyorRoleRepo.deleteAll();
		conveyorFuncRepo.deleteAll();
		reportAgreementRepository.deleteAll();
		visaAgreementRepository.deleteAll();

		// Directories are removed only after the tables are cleared. Each one is skipped when
		// absent, and a failed delete is only logged, so the later directories are still tried.
		File reportHomeDir = new File(REPORT_HOME);
		if (reportHomeDir.exists()) {
			try {
				FileUtils.deleteDirectory(reportHomeDir);
			} catch (IOException e) {
				log.error("Не удалось удалить папку " + "reports");
			}
		}

		File dataDir = new File(DATA_DIR);
		if (dataDir.exists()) {
			try {
				FileUtils.deleteDirectory(dataDir);
			} catch (IOException e) {
				log.error("Не удалось удалить папку " + "data");
			}
		}

		// Removes only the core directory the static block chose, so the other platform's folder
		// stays if present.
		File reportCoreDir = new File(REPORT_CORE_HOME);
		if (reportCoreDir.exists()) {
			try {
				FileUtils.deleteDirectory(reportCoreDir);
			} catch (IOException e) {
				log.error("Не удалось удалить папку " + "corewin/corelinux");
			}
		}

		File logDir = new File(LOG_DIR);
		if (logDir.exists()) {
			try {
				FileUtils.deleteDirectory(logDir);
			} catch (IOException e) {
				log.error("Не удалось удалить папку " + "log");
			}
		}

		File metaDir = new File(META_DIR);
		if (metaDir.exists()) {
			try {
				FileUtils.deleteDirectory(metaDir);
			} catch (IOException e) {
				log.error("Не удалось удалить папку " + "meta");
			}
		}

		File attachmentsDir = new File(ATTACHMENTS_DIR);
		if (attachmentsDir.exists()) {
			try {
				FileUtils.deleteDirectory(attachmentsDir);
			} catch (IOException e) {
				log.error("Не удалось удалить папку " + "Attachments");
			}
		}

		// Code 0 is returned even when a directory could not be deleted; such failures appear only
		// in the log.
		return new Result(0, "Данные удалены");
	}

}
