/*
 * Fetches receipts for outgoing transport packages from the personal cabinet (LK) service, stores
 * them, and moves the matching outgoing packages and files to new states. A 10-minute scheduled
 * tick counts up to a configurable period, then starts receiveReceiptsFromLk on a DeltaDaemon
 * thread. That method first handles IES1/IES2 messages that arrive as zip archives, then calls
 * receiveTALKReceipts for IESz/IESr1/IESr2 receipts, which are downloaded file by file. Each
 * accepted receipt gets TPKG_IN and TPKG_IN_FILES rows, and its temporary directory is moved under
 * Receipt/TA in the profile storage path, or under Receipt/TA/Broken_files when a check fails. The
 * handshake methods then turn receipt codes into state ids on the outgoing files and packages.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import liquibase.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.GetLkMessagesException;
import ru.ixravik.uc.uccontainer.exception.GetReceiptFileException;
import ru.ixravik.uc.uccontainer.exception.PersonalCabinetException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.report.PCRoutes;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.CabinetDto;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ESODReceipt;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusIgr;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatusNs2;
import ru.ixravik.uc.uccontainer.repo.report.PCRoutesRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgInRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.service.lk.ApplicationA;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.PersonalCabinetClient;

/**
 * Spring singleton, so receiveTaskCount and lastRunDeltaDaemon are shared by every scheduler tick.
 * They are plain fields with no synchronization.
 */
@Service
public class ReceiptsTALKServiceImpl implements ReceiptsTALKService {

	private static final Logger log = LoggerFactory.getLogger(ReceiptsTALKServiceImpl.class);
	/**
	 * Suffix of the archive file that downloadLkMessageFilesZip saves each IES1/IES2 message into.
	 */
	private static final String EXTENSION_ARCH = ".zip";
	/**
	 * IES1_XML and IES2_XML are compared with equalsIgnoreCase against names from the LK file
	 * list, so "ies1.xml" also matches.
	 */
	private static final String IES1_XML = "IES1.xml";
	private static final String IES2_XML = "IES2.xml";
	private static final String WINDOWS_1251 = "Windows-1251";

	private static final String OKO_PLUGIN_ID = "325476";
	/**
	 * JSON text pushed over the WebSocket by sendToSocket, only after a receive pass whose
	 * combined result code is 0.
	 */
	private static final String RECEIPT_SOCKET_MSG = "{\"topic\":\"system/cabinet/receipt\", \"data\":{}}";

	private final TpkgOutRepo tpkgOutRepo;
	private final TpkgOutFileRepo tpkgOutFileRepo;
	private final PersonalCabinetService personalCabinetService;
	private final TpkgInRepo tpkgInRepo;
	private final TpkgInFileRepo tpkgInFileRepo;
	private final PersonalCabinetClient personalCabinetClient;
	private final ConfigProperties configProperties;
	private final PCRoutesRepository pcRoutesRepository;
	private final ProfileDBService profileDBService;
	private final CommonPropertiesService commonProperties;
	private final WebSocketService webSocketService;
	private final ProfileService profileService;

	/**
	 * Counts scheduler ticks since the last launch. receiveTask multiplies it by 10 to compare it
	 * with the configured period in minutes.
	 */
	private int receiveTaskCount = 1;
	/**
	 * Time of the last daemon launch. While it is null, receiveTask treats the gap as 600 seconds
	 * so the first launch is not blocked.
	 */
	private ZonedDateTime lastRunDeltaDaemon;

	@Autowired
	public ReceiptsTALKServiceImpl(TpkgOutRepo tpkgOutRepo,
			TpkgOutFileRepo tpkgOutFileRepo,
			PersonalCabinetService personalCabinetService,
			TpkgInRepo tpkgInRepo,
			TpkgInFileRepo tpkgInFileRepo,
			PersonalCabinetClient personalCabinetClient,
			ConfigProperties configProperties,
			PCRoutesRepository pcRoutesRepository,
			ProfileDBService profileDBService,
			CommonPropertiesService commonPropertiesService,
			WebSocketService webSocketService,
			ProfileService profileService) {
		this.tpkgOutRepo = tpkgOutRepo;
		this.tpkgOutFileRepo = tpkgOutFileRepo;
		this.personalCabinetService = personalCabinetService;
		this.tpkgInRepo = tpkgInRepo;
		this.tpkgInFileRepo = tpkgInFileRepo;
		this.personalCabinetClient = personalCabinetClient;
		this.configProperties = configProperties;
		this.pcRoutesRepository = pcRoutesRepository;
		this.profileDBService = profileDBService;
		this.commonProperties = commonPropertiesService;
		this.webSocketService = webSocketService;
		this.profileService = profileService;
	}

	/**
	 * Reads the cabinet.receipt.time property in minutes, clamps it to at least 10 and rounds it
	 * down to a multiple of 10. For example "7" becomes 10 and "37" becomes 30. A missing or
	 * non-numeric value makes parseInt throw, the exception is swallowed and null is returned,
	 * which disables receiveTask.
	 */
	private Integer getReceiveTime() {
		String propStr = commonProperties.getProperty("cabinet.receipt.time");
		try {
			Integer result = Integer.parseInt(propStr);
			if (result < 10) {
				result = 10;
			}
			// Integer division drops the units digit: 37 / 10 = 3, and 3 * 10 = 30.
			result = result / 10 * 10;
			return result;
		} catch (Exception e) {
		}
		return null;
	}

	// раз в 10 минут таска
	@Scheduled(fixedRate = 600000)
	public void receiveTask() {
		// With no usable period the tick does nothing, and receiveTaskCount does not advance
		// either.
		Integer receiveTime = getReceiveTime();
		if (receiveTime == null) return;

		// Seconds since the last launch, or 600 before the first one, so the > 595 test below
		// passes on the first run.
		long durationFromLastRun = lastRunDeltaDaemon == null ? 600L : Duration.between(lastRunDeltaDaemon, ZonedDateTime.now()).getSeconds();
		// Both conditions must hold. Take a period of 30: the count starts at 1, so the first
		// launch comes on the third tick, when 3 * 10 >= 30. After a launch the count is set to 1
		// and then raised to 2 at the end of the method, so later launches come on every second
		// tick. The 595-second guard keeps two launches at least about ten minutes apart.
		if (receiveTaskCount * 10 >= receiveTime && durationFromLastRun > 595) {
			log.info("Проверка обратных квитанций ЛК каждые " + receiveTime + " минут");
			lastRunDeltaDaemon = ZonedDateTime.now();
			receiveTaskCount = 1;
			// The work runs on its own DeltaDaemon thread, so the scheduler thread returns at once
			// and the Result of receiveReceiptsFromLk is dropped. checkLkCredentials checks the
			// thread type and, on this thread, reads the LK parameters from common properties
			// instead of the profile.
			DeltaDaemon daemon = new DeltaDaemon(new Runnable() {
				@Override
				public void run() {
					receiveReceiptsFromLk();
				}
			});
			daemon.start();
		}
		// Runs on every tick that got past the null check, including the tick that just launched
		// the daemon.
		++receiveTaskCount;
	}

	/**
	 * Two stages: IES1/IES2 messages in zip archives, then receiveTALKReceipts. The results are
	 * merged so the code is 0 only if both stages report 0.
	 */
	@Override
	public Result receiveReceiptsFromLk() {
		log.info("begin get receipts from lk");
		boolean isDaemon = false;
		if (Thread.currentThread() instanceof DeltaDaemon) {
			isDaemon = true;
		}
		// Any nonzero code from the credentials check is returned unchanged, before any network
		// call.
		Result checkResult = checkLkCredentials();
		if (checkResult.getResultCode() != 0) return checkResult;

		List<LkMessage> lkMessages = null;
		try {
			lkMessages = getLkMessagesFromInbox();
		} catch (GetLkMessagesException e) {
			return new Result(1, e.getMessage());
		}
		List<LkMessage> suitableMsgs = new ArrayList<>();
		// allTa is only written to the log; it plays no part in picking messages.
		List<TpkgOut> allTa = tpkgOutRepo.findAllTa();
		log.info("отправленные пакеты ТА ЛК:");
		log.info(allTa.toString());
		for (int i = 0; i < lkMessages.size(); ++i) {
			// A message is kept only when its correlation id equals the guid of an outgoing
			// package with type 2 and dispatch method 3, and no TPKG_IN row exists yet with the
			// message id as guid. The row inserted at insertDataToTpkgInFile is what marks a
			// message as seen on later runs.
			TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkgAndTypeAndDispatchMethod(lkMessages.get(i).getCorrelationId(), 2, 3);
			if (tpkgOut != null) {
				List<TpkgIn> tpkgIns = tpkgInRepo.findByGuid(lkMessages.get(i).getId());
				if (tpkgIns.isEmpty()) {
					suitableMsgs.add(lkMessages.get(i));
				}
			}
		}
		// With no new IES1/IES2 messages the second stage still runs. The socket is notified only
		// when that stage returns code 0.
		if (suitableMsgs.isEmpty()) {
			Result receiveOtherReceiptsFromLKResult = receiveTALKReceipts();
			if (receiveOtherReceiptsFromLKResult.getResultCode() == 0) {
				sendToSocket();
			}
			return receiveOtherReceiptsFromLKResult;
		}
		log.info("Подходящие сообщения:");
		log.info(suitableMsgs.toString());
		// на случай ошибки при получении файла квитанции с ЛК
		List<String> downloadErrorIds = new ArrayList<>();
		// Maps message id to its downloaded zip. Each zip sits in its own random temp directory,
		// so unpacking one cannot mix with another.
		Map<String, File> zips = new HashMap<>();
		for (int i = 0; i < suitableMsgs.size(); ++i) {
			String id = suitableMsgs.get(i).getId();
			try {
				// A failed download is recorded in downloadErrorIds and the message is left out of
				// zips. No TPKG_IN row is written for it, so the next run tries it again.
				File downloadedFile = downloadLkMessageFilesZip(id);
				zips.put(id, downloadedFile);
			} catch (PersonalCabinetException | IOException e) {
				log.error("Ошибка при скачивании файлов квитанций. ", e);
				downloadErrorIds.add(id);
			}
		}
		// Every archive is unpacked into the directory that holds it, before any message is
		// checked.
		unpackingZips(zips);
		for (int i = 0; i < suitableMsgs.size(); ++i) {
			LkMessage message = suitableMsgs.get(i);
			File zipFile = zips.get(message.getId());
			if (zipFile == null) {
				continue;
			}
			// The unpacked content is taken to be a subdirectory next to the zip. If there are
			// several, the last one listed wins.
			File[] files = new File(zipFile.getParent()).listFiles();
			File foundInsideDir = null;
			for (File file : files) {
				if (file.isDirectory()) {
					foundInsideDir = file;
				}
			}
			// Without a directory the message is skipped before any database row is written, so it
			// stays eligible next time.
			if (foundInsideDir == null) {
				continue;
			}
			// Переименуем найденную директорию распакованного архива в dir
			File destFile = new File(foundInsideDir.getParent(), "dir");
			if (foundInsideDir.renameTo(destFile)) {
				log.info("directory renamed successfully");
			} else {
				log.info("Failed to rename directory");
			}
			// выведем список содержимого папки
			String[] pathnames = destFile.list();
			log.info("список файлов из директории " + destFile.getAbsolutePath());
			if (pathnames != null) {
				for (String pathname : pathnames) {
					log.info(pathname);
				}
			}
			String currentDir = destFile.getAbsolutePath();
			// читаем содержимое файла Title.txt, если он есть
			Path titleTxtPath = Path.of(currentDir, "Title.txt");
			String titleTxtContent = null;
			if (Files.exists(titleTxtPath)) {
				try {
					titleTxtContent = Files.readString(titleTxtPath);
					log.info("Содержимое файла title.txt:");
					log.info(titleTxtContent);
				} catch (IOException e) {
					log.error("Ошибка при чтении файла title.txt из состава квитанции ЛК.", e);
				}
			}
			// Null when the message lists neither IES1.xml nor IES2.xml. In that case the rows are
			// still inserted, but no check, state change or directory move follows.
			String iesFileName = getIesFile(message.getFiles()); // "IES1.xml" или "IES2.xml"
			// вставляем в базу запись про tpkgIn и tpkgInFile
			int tpkgInFileId = insertDataToTpkgInFile(message.getId(), iesFileName, titleTxtContent);
			if (iesFileName != null) {
				Path iesFilePath = Path.of(currentDir, iesFileName);
				Path signFilePath = Path.of(currentDir, iesFileName + ".sig");
				log.info("iesFilePath = " + iesFilePath.toString());
				log.info("iesFilePath exists ? = " + iesFilePath.toFile().exists());
				log.info("signFilePath = " + signFilePath.toString());
				log.info("signFilePath exists ? = " + signFilePath.toFile().exists());
				// определяем кодировку IES1.xml / IES2.xml
				String encoding;
				try {
					// An encoding failure marks both the file and the package with state 1, and
					// the whole temp directory, zip included, goes to Broken_files.
					encoding = MyFileUtils.determineEncoding(iesFilePath);
					log.info("кодировка файла: {}", encoding);
				} catch (DetermineEncodingException e) {
					log.warn("Ошибка при определении кодировки xml файла.", e);
					setIncorrectStructure(tpkgInFileId);
					// The parent of currentDir is the random temp directory that holds both the
					// zip and "dir".
					moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName);
					continue;
				}
				// валидация ies-файла
				Map<String, String> iesDataMap = null;
				// A valid IES1 sets receipt type 2 on the file row and a valid IES2 sets type 3.
				// handShakeOESReceiptsToOES maps codes using these two values.
				if (iesFileName.equalsIgnoreCase(IES1_XML)) {
					if (!TransportPackageUtils.validateIes1Xml(iesFilePath.toString(), Charset.forName(encoding))) {
						log.info("валидация IES1.xml НЕ прошла.");
						setIncorrectStructure(tpkgInFileId);
						moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName);
						continue;
					}
					log.info("валидация IES1.xml прошла успешно.");
					try {
						// The map supplies guid, guidMsg, dateCreate, result, okud, codeForm and
						// codeResult, which the calls below read.
						iesDataMap = TransportPackageUtils.readIes1Data(iesFilePath.toString());
					} catch (FileNotFoundException e) {
						log.error("файл ИЭС1 не найден", e);
						// todo надо явно что-то написать в возвращамом Result
					} catch (XMLStreamException e) {
						log.error("Ошибка чтения " + iesFileName);
					}
					setTpkgInFileParams(tpkgInFileId, 2, iesDataMap);
				} else if (iesFileName.equalsIgnoreCase(IES2_XML)) {
					if (!TransportPackageUtils.validateIes2Xml(iesFilePath.toString(), Charset.forName(encoding))) {
						log.info("валидация IES2.xml НЕ прошла.");
						setIncorrectStructure(tpkgInFileId);
						moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName);
						continue;
					}
					log.info("валидация IES2.xml прошла успешно.");
					try {
						iesDataMap = TransportPackageUtils.readIes2Data(iesFilePath.toString());
					} catch (FileNotFoundException e) {
						log.error("файл ИЭС2 не найден", e);
						// todo надо явно что-то написать в возвращамом Result
					} catch (XMLStreamException e) {
						log.error("Ошибка чтения " + iesFileName);
					}
					setTpkgInFileParams(tpkgInFileId, 3, iesDataMap);
				}
				// проверка ЭП
				Result verifySignResult = personalCabinetService.verifySign(iesFilePath.toString(), signFilePath.toString());
				if (verifySignResult.getResultCode() == 0) {
					log.info("проверка подлинности подписи прошла успешно.");
					// State 3 for the file. The package gets 4 for IES1 or 5 for IES2. The
					// correlation id is stored as guidTpkg, which the handshake uses to find the
					// outgoing files.
					setOkStatus(tpkgInFileId, iesFileName, message.getCorrelationId());
					// перенос директории с квитанцией из временной директории в хранилище
					try {
						// The storage folder is named "<formCode>_<date>". The form code is okud
						// if it is non-empty, otherwise codeForm, otherwise an empty string.
						String okud = iesDataMap.get("okud");    //код ОКУД из квитанции
						String codeForm = iesDataMap.get("codeForm"); // код формы из квитанции
						String formCode = "";
						if (okud != null && !"".equals(okud)) {
							formCode = okud;
						} else if (codeForm != null && !"".equals(codeForm)) {
							formCode = codeForm;
						}
						moveDirToTaDir(zipFile.getParentFile(), tpkgInFileId, formCode,
								iesDataMap.get("dateCreate"), iesFileName);
					} catch (Exception e) {
						log.error("Ошибка переноса временной директории в место хранения ТА:", e);
					}
				} else {
					log.info("подлинность подписи НЕ подтверждена.");
					// A signature failure sets state 2 on both the file and the package. The
					// message then goes to Broken_files and no handshake runs.
					setSkziErrorStatus(tpkgInFileId);
					moveDirToBrokenDir(Path.of(currentDir).getParent().toFile(), tpkgInFileId, iesFileName);
					continue;
				}
				// codeResult from the IES data decides the new state of the outgoing files. See
				// handShakeOESReceiptsToOES.
				if (iesDataMap != null) {
					handShakeOESReceiptsToOES(tpkgInFileId, iesDataMap.get("codeResult"));
				}
			}
		}
		Result getIes1Ies2Result = null;
		// The second stage always runs here, whatever the first stage found.
		Result getOtherReceiptsResult = receiveTALKReceipts();

		// Any failed download makes the first stage report code 1, even when every other message
		// was stored.
		if (!downloadErrorIds.isEmpty()) {
			getIes1Ies2Result = new Result(1, "Возникла ошибка при получении файлов квитанций ИЭС1/ИЭС2. " +
					"Идентификаторы входищих сообщений: " + downloadErrorIds.toString());
		} else {
			getIes1Ies2Result = new Result(0, "Квитанции ИЭС1/ИЭС2 успешно получены из ЛК.");
		}
		// The two messages are joined with no separator. Only a run where both stages succeed
		// sends the socket message.
		if (getIes1Ies2Result.getResultCode() == 0 && getOtherReceiptsResult.getResultCode() == 0) {
			sendToSocket();
			return new Result(0, getIes1Ies2Result.getMessage() + getOtherReceiptsResult.getMessage());
		} else {
			return new Result(1, getIes1Ies2Result.getMessage() + getOtherReceiptsResult.getMessage());
		}
	}

	/**
	 * Applies one IES1/IES2 file row to the outgoing files it answers, then marks the row done
	 * (state 3). Returns early when the row or the code is missing, when the IES1 result text
	 * reports a duplicate message id, when no outgoing file matches, or when a later notice
	 * exists.
	 */
	@Override
	public void handShakeOESReceiptsToOES(int tpkgInFileId, String codeResult) {
		TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
		if (tpkgInFile != null && codeResult != null) {
			log.info("Квитирование входящего файла guid:{}, {}", tpkgInFile.getGuid(), tpkgInFile.getResult());
			// An IES1 (type 2) whose result text carries the duplicate-id registration message
			// leaves everything unchanged, including the row's own state.
			if (tpkgInFile.getReceiptTypeId() == 2 &&
					tpkgInFile.getResult().contains("Регистрация ОЭС: повторный идентификатор ОЭС")) {
				log.warn("Регистрация ОЭС: повторный идентификатор ОЭС");
				return;
			}
			// Outgoing files are matched on the guidTpkg and guidMsg of the incoming row. Both
			// fields are set by setOkStatus and setTpkgInFileParams.
			List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByGuidTpkgAndGuid(tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg());
			if (tpkgOutFileList == null || tpkgOutFileList.isEmpty()) {
				log.warn("У квитанции и упаковки (ТА) с ОЭС должны совпадать поля «GUID» таблицы «TPKG_OUT» и «GUID_TPKG» «TPKG_IN_FILES»");
				return;
			}
			// Поиск более поздних извещений с другим GUID для той же посылки
			List<TpkgInFile> tpkgInFiles = tpkgInFileRepo.findByNoGuidAndGuidTpkgAndGuidMsgAndDateCreateAfter(
					tpkgInFile.getGuid(), tpkgInFile.getGuidTpkg(), tpkgInFile.getGuidMsg(), tpkgInFile.getDateCreate());
			// A newer notice for the same package and message with a different guid wins. This one
			// is marked done without touching the outgoing files.
			if (tpkgInFiles != null && !tpkgInFiles.isEmpty()) {
				setSquashed(tpkgInFile);
				log.warn("найдены извещения на ОЭС данной посылки после даты этого извещения - прерываем квитовку");
				return;
			}
			// Передача на ОЭС Загружен - 2
			// Передача на ОЭС Получен - 5
			// Передача на ОЭС Не получен - 6
			// Получение ОЭС Принят в обработку - 7
			// Получение ОЭС Пришел отказ - 8
			// Получение ОЭС Назначен рег.номер - 9
			int stateId = 2;
			if (tpkgInFile.getReceiptTypeId() == 2) {
				if (codeResult.equals("0")) {
					stateId = 5;
				} else {
					stateId = 6;
				}
			}
			if (tpkgInFile.getReceiptTypeId() == 3) {
				if (codeResult.equals("0")) {
					stateId = 7;
				} else if (codeResult.equals("1") || codeResult.equals("3")) {
					stateId = 9;
				} else if (codeResult.equals("2") || codeResult.equals("4")) {
					stateId = 8;
				}
			}
			if (stateId != 2) {
				for (TpkgOutFile tpkgOutFile : tpkgOutFileList) {
					tpkgOutFile.setStateId(stateId);
					tpkgOutFileRepo.update(tpkgOutFile);
				}
			}
			// Package states are recalculated from all of their files, not only the files changed
			// here.
			setTpkgOutsStateByTpkgOutFiles(tpkgOutFileList);
			setSquashed(tpkgInFile);
		}
		else {
			log.warn("Квитирование невозможно, не заданы корректные параметры");
		}
	}

	/**
	 * Collects the distinct non-null package ids of the given files, in first-seen order, and
	 * recalculates each package once. A null or empty list does nothing.
	 */
	private void setTpkgOutsStateByTpkgOutFiles(List<TpkgOutFile> tpkgOutFiles) {
		if (tpkgOutFiles == null || tpkgOutFiles.isEmpty()) {
			return;
		}
		List<Integer> tpkgOutIds = new ArrayList<>();
		for (TpkgOutFile tpkgOutFile : tpkgOutFiles) {
			if (tpkgOutFile != null && tpkgOutFile.getTpkgId() != null &&
					!tpkgOutIds.contains(tpkgOutFile.getTpkgId())) {
				tpkgOutIds.add(tpkgOutFile.getTpkgId());
			}
		}
		for (Integer tpkgOutId : tpkgOutIds) {
			setTpkgOutStateByTpkgOutFilesState(tpkgOutId);
		}
	}

	/**
	 * Decline states are 6, 8, 11, 13 and 15. Received states are 7 and 9. Any other state resets
	 * the received flag, so it reflects only the files after the last non-received one. For
	 * example, file states [12, 9] mark the package received (3), [9, 12] leave it unchanged, and
	 * [9, 15] decline it (4). A missing package is ignored.
	 */
	private void setTpkgOutStateByTpkgOutFilesState(int tpkgOutId) {
		TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
		if (tpkgOut == null) {
			return;
		}
		List<TpkgOutFile> tpkgOutFileList = tpkgOutFileRepo.findByTpkgOutId(tpkgOutId);
		boolean isHaveDecline = false;
		boolean isHaveReceived = false;
		for (TpkgOutFile tpkgOutFile : tpkgOutFileList) {
			switch (tpkgOutFile.getStateId()) {
				case (6):
				case (8):
				case (11):
				case (13):
				case (15):
					isHaveDecline = true;
					break;
				case (9):
				case (7):
					isHaveReceived = true;
					break;
				default:
					isHaveReceived = false;
			}
		}
		// Если среди файлов есть отклонённые - пакет отклонён
		if (isHaveDecline) {
			setTpkgOutStateDeclined(tpkgOutId);
		}
		// Иначе, если последний файл получен - пакет получен
		else if (isHaveReceived) {
			setTpkgOutStateReceived(tpkgOutId);
		}
	}

	/**
	 * State 3 marks the incoming file as processed. The update is skipped when the row already has
	 * that state.
	 */
	private void setSquashed(TpkgInFile tpkgInFile) {
		if (tpkgInFile == null) return;
		if (tpkgInFile.getStateId() != 3) {
			tpkgInFile.setStateId(3);
			tpkgInFileRepo.update(tpkgInFile);
		}
	}

	/**
	 * получаем с ЛК сообщения не ранее настроечного кол-ва дней
	 *
	 * @return - список сообщений с квитанциями
	 * @throws GetLkMessagesException
	 */
	private List<LkMessage> getLkMessagesFromInbox() throws GetLkMessagesException {
		// The window is the configured number of IES timeout days back from now. The same
		// boundary, as a LocalDateTime, picks the route records from the outgoing packages.
		ZonedDateTime minZonedDateTime = ZonedDateTime.now().minusDays(configProperties.getLkTimeoutIes());
		// The pattern has no zone, so the boundary sent to LK is local wall-clock time.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		String minDateTime = dtf.format(minZonedDateTime);
		log.info("minDateTime = " + minDateTime);
		List<PCRoutes> pcRoutes = pcRoutesRepository.findPCRoutesByTpkgOut(minZonedDateTime.toLocalDateTime());

		List<LkMessage> lkMessages = new ArrayList<>();
		for (PCRoutes pcRoute : pcRoutes) {
			// For each route record, messages are fetched from both inbound routes. The lists are
			// appended as they are, with no removal of repeats.
			lkMessages.addAll(personalCabinetService.getMessages(pcRoute.getRouteInOes1(), minDateTime));
			lkMessages.addAll(personalCabinetService.getMessages(pcRoute.getRouteInOes2(), minDateTime));
		}
		log.info("lkMessages.toString() = " + lkMessages.toString());
		return lkMessages;
	}

	/**
	 * Second stage: finds IESz/IESr1/IESr2 receipts attached to messages sent through LK,
	 * downloads each receipt's files into a temp directory, checks status.xml, ESODReceipt.xml or
	 * IESr2Protocol.xml and their signatures, records TPKG_IN and TPKG_IN_FILES rows, and then
	 * runs the handshake.
	 */
	private Result receiveTALKReceipts() {
		log.info("Прием и загрузка квитанций ИЭСр1, ИЭСр2, ИЭСз из Личного Кабинета.");
		log.info("1. Проверка целостности параметров подключения к ЛК");

		// Repeated here because this method is also reached directly from the first stage.
		Result checkResult = checkLkCredentials();
		if (checkResult.getResultCode() != 0) return checkResult;

		log.info("Проверка целостности параметров подключения к ЛК пройдена успешно.");

		log.info("2. Сканирование ЛК отправка запроса на получение списка отправленных сообщений.");

		List<LkMessage> lkMessages = null;
		try {
			lkMessages = getIESzIESr1IESr2();
			log.info("Список отправленных сообщений с квитанциями.");
			log.info(lkMessages.toString());
		} catch (GetLkMessagesException e) {
			return new Result(1, e.getMessage());
		}

		log.info("3. Анализ полученных сообщений и отбор писем, связанных с ранее отправленным сообщениями.");

		List<LkReceipt> suitableReceipts = new ArrayList<>();
		for (int i = 0; i < lkMessages.size(); ++i) {
			LkMessage lkMessage = lkMessages.get(i);
			// Here the message's own id, not its correlation id, is matched to the outgoing
			// package guid, because these are the sent messages with receipts attached.
			TpkgOut tpkgOut = tpkgOutRepo.findByGuidTpkgAndTypeAndDispatchMethod(lkMessage.getId(), 2, 3);
			if (tpkgOut != null) {
				log.info("4. Проверяем, что квитанции ранее не загружались.");
				List<LkReceipt> receipts = lkMessage.getReceipts();
				if (receipts != null) {
					for (int j = 0; j < receipts.size(); ++j) {
						LkReceipt receipt = receipts.get(j);
						// The receipt id is the guid of TPKG_IN rows of type 3 and receive method
						// 3. An existing row means the receipt was already loaded, and receipts
						// with no files are skipped.
						List<TpkgIn> tpkgIns = tpkgInRepo.findByGuidAndTypeAndReceiveMethod(receipt.getId(), 3, 3);//getId - guid
						if (tpkgIns.isEmpty() && receipt.getFiles() != null && !receipt.getFiles().isEmpty()) {
							log.info("значит квитанцию раньше не загружали");
							// Saves the parent message id on the receipt. Downloads,
							// setTpkgOutRegNum and the guidTpkg of the main file all use it later.
							receipt.setMessage(lkMessage.getId());
							suitableReceipts.add(receipt);
						}
					}
				}
			}
		}
		if (suitableReceipts.isEmpty()) {
			String msg = "Нет ни одной новой квитанции типа ИЭСз, ИЭСр1, ИЭСр2.";
			log.info(msg);
			return new Result(0, msg);
		}

		log.info("Подходящие квитанции");
		log.info(suitableReceipts.toString());

		log.info("5. Скачивание файлов квитанций.");

		List<LkReceipt> unloadableReceipt = new ArrayList<>();
		// Counts failed downloads in a row. A success resets it to 0. Three failures in a row end
		// the whole pass with code 1. For example, fail, ok, fail, fail leaves the count at 2 and
		// the pass goes on. Receipts already stored in this pass stay stored.
		int breakeCount = 0;
		for (LkReceipt receipt : suitableReceipts) {
			log.info("начало обработки квитанции: ");
			log.info(receipt.toString());
			Path receiptTmpDir;
			try {
				log.info("5.1 создать временную директорию.");
				// The receipt id is the temp-directory prefix. The directory name is reused as the
				// folder name under Broken_files.
				receiptTmpDir = Files.createTempDirectory(receipt.getId());
				log.info("временная директория:{}", receiptTmpDir);
			} catch (IOException e) {
				log.error("ошибка создания временной директории:{}", e);
				e.printStackTrace();
				// A temp directory that cannot be created skips the receipt without counting it as
				// a failed download.
				continue;
			}
			log.info("5.2 непосредственно загрузка файлов квитанции " + receipt.getId());
			// A failed download writes no TPKG_IN row, so the receipt stays eligible next run. The
			// files already fetched remain in the temp directory.
			if (!downloadLKFiles(receipt, receiptTmpDir)) {
				unloadableReceipt.add(receipt);
				++breakeCount;
				if (breakeCount >= 3) {
					return new Result(1, "Из за некорректности последовательно скаченных файлов, загрузка квитанций остановлена: "
							+ unloadableReceiptMessage(unloadableReceipt) + "попробуйте позже или обратитесь к системному администратору");
				}
				continue;
			} else {
				breakeCount = 0;
			}
			log.info("8. Создание записи о упаковке квитанции (TPKG_IN)");
			LocalDateTime dateTimeNow = LocalDateTime.now();
			// The package row is inserted before any content check. From now on every outcome,
			// broken or not, leaves a row that stops the receipt from being loaded again.
			TpkgIn tpkgIn = TpkgIn.builder()
					.dateReceive(dateTimeNow)
					.receiveMethodId(3)
					.typeId(3)
					.taskId(2)
					.guid(receipt.getId())
					.dateCreate(dateTimeNow)
					.build();
			tpkgIn.setId(tpkgInRepo.insert(tpkgIn));
			log.info("9. Проверка корректности состава и содержимого файлов квитанций");
			boolean stopCheck9 = false;
			boolean checked = true;
			ReceiptStatus receiptStatus = null;
			ESODReceipt esodReceipt = null;
			log.info("9.1 Проверить наличие файлов status.xml и status.xml.sig");
			// Processing error ids used below: 3 means status.xml or its signature is missing, 4
			// means a bad or unknown status, 5 means ESODReceipt or IESr2Protocol files are
			// missing, and 6 means an unreadable ESODReceipt.
			if (!checkStatusFileAndSigExist(receipt.getFiles())) {
				// указывает, что структура не корректна (не совпадает структура для конкретного типа квитанции)
				setTpkgInSructureError(tpkgIn, 3);
				moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
				continue;
			}
			// Uses the file name with its case as given in the LK list, so a differently cased
			// status.xml still resolves.
			Path statusXml = Path.of(receiptTmpDir.toString(), getStatusXmlFileName(receipt));
			log.info("9.2	В содержимом файла status.xml проверить наличие тэга со статусом");
			try {
				log.info("Path status.xml:{}", statusXml);
				String xmlString = Files.readString(statusXml);
				log.info("Содержимое файла status.xml:");
				log.info(xmlString);
				// The format is chosen by searching the raw text for the status tag with its
				// namespace prefix. igr statuses delivered, processing and error go on to the
				// ESODReceipt checks. registered and rejected end the checks here, and any other
				// status is error 4.
				if (xmlString.contains("<igr:status>")) {
					log.info("найден тэг <igr:status>, разбор status.xml");
					receiptStatus = unmarshallingReceiptStatusIgr(statusXml);
					log.info("receiptStatus:{}", receiptStatus);
					if (receiptStatus.getStatus().equals("delivered") ||
							receiptStatus.getStatus().equals("processing") ||
							receiptStatus.getStatus().equals("error")) {
						// проверка продолжается по ESODReceipt.xml (шаг 9.3)
					} else if (receiptStatus.getStatus().equals("registered") ||
							receiptStatus.getStatus().equals("rejected")) {
						log.info("9.3.0 Проверить наличие файлов IESr2Protocol.xml и IESr2Protocol.xml.sig (для статуса rejected) ");
						// A rejected igr status also requires the IESr2Protocol.xml pair. A
						// registered one with a reg number writes that number to the outgoing
						// package.
						if (receiptStatus.getStatus().equals("rejected") && !checkIESr2ProtocolReceiptFileAndSigExist(receipt.getFiles())) {
							setTpkgInSructureError(tpkgIn, 5);
							moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
							continue;
						} else if (receiptStatus.getStatus().equals("registered") && (receiptStatus.getRegNum() != null)) {
							setTpkgOutRegNum(receipt, receiptStatus.getRegNum());
						}
						stopCheck9 = true;
					} else {
						setTpkgInSructureError(tpkgIn, 4);
						moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
						continue;
					}
				} else if (xmlString.contains("<ns2:status>")) {
					log.info("найдет тэг <ns2:status>, разбор status.xml");
					receiptStatus = unmarshallingReceiptStatusNs2(statusXml);
					log.info("receiptStatus:{}", receiptStatus);
					if (receiptStatus.getStatus().equals("registered") ||
							receiptStatus.getStatus().equals("rejected")) {
						stopCheck9 = true;
					} else {
						setTpkgInSructureError(tpkgIn, 4);
						moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
						continue;
					}
				} else {
					log.error("не найдет подходящий тэг статус");
					setTpkgInSructureError(tpkgIn, 4);
					moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
					continue;
				}
			} catch (IOException | JAXBException e) {
				log.error("ошибка чтения/разбора файла status.xml:{}", e);
				e.printStackTrace();
				setTpkgInSructureError(tpkgIn, 4);
				moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
				continue;
			}
			// Still false only for igr statuses delivered, processing and error.
			if (!stopCheck9) {
				log.info("9.3 Проверить наличие файлов ESODReceipt.xml и ESODReceipt.xml.sig");
				if (!checkEsodReceiptFileAndSigExist(receipt.getFiles())) {
					// указывает, что структура не корректна (не совпадает структура для конкретного типа квитанции)
					setTpkgInSructureError(tpkgIn, 5);
					moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
					continue;
				}
				// Only the error status goes on to the four-digit result code check below.
				// delivered and processing just need a parsable ESODReceipt.
				if (!receiptStatus.getStatus().equals("error")) {
					stopCheck9 = true;
				}
				try {
					Path eSODReceiptXml = Path.of(receiptTmpDir.toString(), "ESODReceipt.xml");
					esodReceipt = unmarshallingESODReceipt(eSODReceiptXml);
				} catch (JAXBException e) {
					log.error("ошибка чтения/разбора файла ESODReceipt.xml");
					e.printStackTrace();
					setTpkgInSructureError(tpkgIn, 6);
					moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
					continue;
				}
				if (!stopCheck9) {
					log.info("9.4 В содержимом файла ESODReceipt.xml проверить наличие тэга код результата <props:ResultCode> а, так же формат его значения – 4 цифры");
					// The code must be exactly four digits: "1000" passes, while "100" or "10a0"
					// fails with error 6.
					if (esodReceipt == null || esodReceipt.getHeader() == null ||
							esodReceipt.getHeader().getAcknowledgementInfo() == null ||
							esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() == null ||
							!esodReceipt.getHeader().getAcknowledgementInfo().getResultCode().matches("\\d{4}")
					) {
						log.error("ошибка чтения/разбора файла ESODReceipt.xml");
						setTpkgInSructureError(tpkgIn, 6);
						moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
						continue;
					}
				}
			}
			// Must come before addTpkgInFiles. That method derives the receipt type as package
			// state minus 2, so 6 gives IESz (4), 7 gives IESr1 (5) and 8 gives IESr2 (6).
			setTpkgInState(tpkgIn, receiptStatus, esodReceipt);
			List<TpkgInFile> tpkgInFiles = addTpkgInFiles(receipt, tpkgIn);
			// When a rejected status.xml has no date, the LK status time is used instead. It must
			// be an ISO zoned date-time, or ZonedDateTime.parse throws.
			if (receiptStatus != null &&
					receiptStatus.getStatus().equals("rejected") &&
					receiptStatus.getDateTime() == null &&
					receipt.getStatusTime() != null && !receipt.getStatusTime().isEmpty()) {
				receiptStatus.setDateTime(ZonedDateTime.parse(receipt.getStatusTime()));
			}
			// Without a status date the files get state 1 and the directory goes to Broken_files.
			// The package keeps the state set by setTpkgInState.
			if (receiptStatus == null || receiptStatus.getDateTime() == null) {
				updateFilesStateId(tpkgInFiles, 1);
				moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
				continue;
			}
			// A signature failure on the main file gives the file rows state 4.
			if (!checkSigMainFile(receipt, receiptTmpDir)) {
				updateFilesStateId(tpkgInFiles, 4);
				moveReceiptTmpDirToBrokenDir(receiptTmpDir, tpkgIn);
				continue;
			}
			// The rows are completed and the directory stored before the handshake, which reads
			// the files back by package id.
			updateTpkgInFiles(receipt, receiptStatus, esodReceipt, tpkgInFiles);
			saveReceiptTmpDirToStoreDir(receiptTmpDir, tpkgIn, tpkgInFiles);
			log.info("Квитирование новых квитанций");
			log.info(tpkgIn.toString());
			handShakeTAReceiptsToOES(tpkgIn.getId());
		}
		// Code 1 lists every receipt whose download failed. Receipts rejected by the content
		// checks do not affect the code.
		if (unloadableReceipt.isEmpty()) {
			return new Result(0, "Все квитанции успешно обработаны.");
		} else {
			return new Result(1, "Для ранее переданных сообщений с отчётами кредитных организации не загружены квитанции:" +
					unloadableReceiptMessage(unloadableReceipt) +
					"попробуйте позже или обратитесь к системному администратору");
		}
	}

	/**
	 * Returns the status.xml name exactly as it appears in the receipt's file list, falling back
	 * to the lower-case literal when no entry matches or the list is empty.
	 */
	private String getStatusXmlFileName(LkReceipt receipt) {
		final String statusXml = "status.xml";
		if (receipt == null || receipt.getFiles() == null || receipt.getFiles().isEmpty()) {
			return statusXml;
		}
		for (LkFile lkFile : receipt.getFiles()) {
			if (lkFile == null || lkFile.getName() == null) continue;
			if (lkFile.getName().equalsIgnoreCase("status.xml")) {
				return lkFile.getName();
			}
		}
		return statusXml;
	}

	/**
	 * Sends the fixed receipt topic message so connected clients know new receipts arrived.
	 */
	private void sendToSocket() {
		webSocketService.sendMessage(RECEIPT_SOCKET_MSG);
	}

	/**
	 * прописываем TpkgOut.REG_NUM (назначенный рег. номер)
	 * @param receipt
	 * @param regNum
	 */
	private void setTpkgOutRegNum(LkReceipt receipt, String regNum) {
		// receipt.getMessage() holds the parent message id, which equals the guid of the outgoing
		// package matched in receiveTALKReceipts.
		tpkgOutRepo.setTpkgOutRegNumByGUIDTpkg(receipt.getMessage(), regNum);
	}

	/**
	 * После обработки входящей квитанции формируются записи об изменении статуса
	 * Отчета кредитной организации в таблице "Статус исходящих отчетов ТА"
	 */
	@Override
	public void handShakeTAReceiptsToOES(Integer tpkgInId) {
		// Compares the main receipt file with each outgoing report whose guid links to it, changes
		// the report state through changeStatus, then recalculates the package states.
		log.info("Начало квитирования");
		TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInId);
		log.info("Проверка");
		log.info(tpkgIn.toString());

		List<TpkgInFile> currentKvitList = tpkgInFileRepo.findByTpkgInId(tpkgInId);
		// Takes the first row as the main receipt file. addTpkgInFiles inserts the main file
		// first, and updateTpkgInFiles sets guid and codeResult only on that one.
		TpkgInFile currentKvit = currentKvitList.get(0);

		log.info("Квитанция");
		log.info(currentKvit.toString());
		// Reports are found by the main file's guid, which updateTpkgInFiles set from the LK file
		// id.
		List<TpkgOutFile> reports = tpkgOutFileRepo.getReportToGuid(currentKvit.getGuid());
		log.info(reports.toString());
		if (reports.isEmpty()) {
			log.info("Отчетов связанных с квитанцией", reports.size());
		}
		for (TpkgOutFile report : reports) {
			List<TpkgInFile> tickets = tpkgInFileRepo.getInFilesByGuidAndGuidTpkgAndDateCreate(report.getGuid(),
					currentKvit.getGuidTpkg(),
					currentKvit.getDateCreate());
			log.info("Найдено отчетов - " + tickets.size());
			// The state is changed only when the query returns no other incoming files for the
			// report's guid, the package guid and the creation date.
			if (tickets.isEmpty()) {
				changeStatus(currentKvit, report);
			}
		}
		// Runs even when no report was changed, so package states always follow their files.
		setTpkgOutsStateByTpkgOutFiles(reports);
	}

	/**
	 * Package state 3 is received, and 4 (setTpkgOutStateDeclined) is declined.
	 */
	private void setTpkgOutStateReceived(int tpkgOutId) {
		changeTpkgOutState(tpkgOutId, 3);
	}

	private void setTpkgOutStateDeclined(int tpkgOutId) {
		changeTpkgOutState(tpkgOutId, 4);
	}

	/**
	 * A missing package id is silently ignored.
	 */
	private void changeTpkgOutState(int tpkgOutId, int stateId) {
		TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);
		if (tpkgOut == null) return;
		tpkgOut.setStateId(stateId);
		tpkgOutRepo.update(tpkgOut);
	}

	/**
	 * Изменяет состояние отчетов кредитных организаций
	 * @param currentKvit - входящая квитанция
	 * @param report      - полученный отчет
	 */
	public void changeStatus(TpkgInFile currentKvit, TpkgOutFile report) {
		// Success means exactly "0000": IESz gives 10 or 11, IESr1 gives 12 or 13, and IESr2 gives
		// 14 or 15. For example, an IESr2 rejected receipt stored with code "1000" makes the
		// report 15. Other receipt types leave the report as it is.
		log.info("Начало алгоритма присвоения статуса");

		// Состояние отчетов
		// Получение ОЭС Загружен, ID 10
		// Получение ОЭС Не загружен, ID 11
		// Получение ОЭС В обработке, ID 12
		// Получение ОЭС Не принят в обработку, ID 13
		// Получение ОЭС Зарегистрировано, ID 14
		// Получение ОЭС Отклонено, ID 15

		if(currentKvit.getReceiptTypeId().equals(4))  //Тип ИЭСз
		{
			if (currentKvit.getCodeResult().equals("0000")) //Загружен
			{
				report.setStateId(10);
				log.info("Установлен статус - загружен id - " + report.getId());
				tpkgOutFileRepo.update(report);
			}
			else  //Не загружен
			{
				report.setStateId(11);
				log.info("Установлен статус - не загружен id - " + report.getId());
				tpkgOutFileRepo.update(report);
			}
		}
		if(currentKvit.getReceiptTypeId().equals(5))   //Тип ИЭСр1
		{
			if (currentKvit.getCodeResult().equals("0000"))  //В обработке
			{
				report.setStateId(12);
				log.info("Установлен статус - в обработке id - квитанции " + report.getId());
				tpkgOutFileRepo.update(report);
			}
			else //Не принят в обработку
			{
				report.setStateId(13);
				log.info("Установлен статус - не принят в обработку id - квитанции " + report.getId());
				tpkgOutFileRepo.update(report);
			}
		}
		if(currentKvit.getReceiptTypeId().equals(6))  //Тип ИЭСр2
		{
			if (currentKvit.getCodeResult().equals("0000"))  //Зарегистрировано
			{
				report.setStateId(14);
				log.info("Установлен статус - зарегистрированно id - квитанции" + report.getId());
				tpkgOutFileRepo.update(report);
			}
			else //Отклонено
			{
				report.setStateId(15);
				log.info("Установлен статус - не зарегистрированно id - квитанции" + report.getId());
				tpkgOutFileRepo.update(report);
			}
		}
	}

	/**
	 * Moves the checked receipt into storage under Receipt/TA/TA_<type>_<yyyy-MM-dd_HH-mm-ss>,
	 * with the type taken from the first file row. A type outside 4..6 gives just "TA_<date>".
	 */
	private void saveReceiptTmpDirToStoreDir(Path receiptTmpDir, TpkgIn tpkgIn, List<TpkgInFile> tpkgInFiles) {
		String receiptDirName = receiptTmpDir.getFileName().toString();
		// имя поддиректории внутри TA: TA_<тип квитанции>_<дата создания tpkgIn>
		String newDirName = "TA_";
		if (tpkgInFiles.get(0).getReceiptTypeId() == 4) {
			newDirName += "IESz_";
		} else if (tpkgInFiles.get(0).getReceiptTypeId() == 5) {
			newDirName += "IESr1_";
		} else if (tpkgInFiles.get(0).getReceiptTypeId() == 6) {
			newDirName += "IESr2_";
		}
		newDirName += tpkgIn.getDateCreate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
		Path taDirPath = Path.of(profileService.getStoragePath().toString(), "Receipt", "TA", newDirName);
		try {
			MyFileUtils.moveDir(receiptTmpDir, taDirPath);
		} catch (Exception e) {
			log.error("Ошибка при перемещении директории входящей квитанции в директорию хранения квитанций", e);
		}
		// The relative path is stored on the package even if the move above failed and was only
		// logged.
		taDirPath = Path.of("Receipt", "TA", newDirName);
		tpkgIn.setDirName(taDirPath.toString());
		// The first file row holds the main receipt file, so its name becomes the package's file
		// name.
		tpkgIn.setFileName(tpkgInFiles.get(0).getFileName());
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * Completes the main file row: the guid of the LK file with the same name, the parent message
	 * id as guidTpkg, the status date, the code and the description. Then all rows are marked
	 * done.
	 */
	private void updateTpkgInFiles(LkReceipt receipt, ReceiptStatus receiptStatus, ESODReceipt esodReceipt, List<TpkgInFile> tpkgInFiles) {
		if (tpkgInFiles == null || tpkgInFiles.isEmpty()) return;
		TpkgInFile mainTpkgInFile = tpkgInFiles.get(0);
		// The name always comes from the receipt's file list or matches one of the names checked
		// there, so a match is expected.
		LkFile lkFileMain = receipt.getFiles().stream().filter(file -> file.getName().equalsIgnoreCase(mainTpkgInFile.getFileName())).findAny().get();
		mainTpkgInFile.setGuid(lkFileMain.getId());
		mainTpkgInFile.setGuidTpkg(receipt.getMessage());
		mainTpkgInFile.setDateCreate(receiptStatus.getDateTime().toLocalDateTime());
		String codeResult = null;
		// delivered, processing and registered give "0000", rejected gives "1000", and error takes
		// the ESODReceipt code. changeStatus treats anything but "0000" as failure, so an error
		// receipt with "2011" gives IESz state 11.
		if (receiptStatus.getStatus().equals("delivered") ||
			receiptStatus.getStatus().equals("processing") ||
			receiptStatus.getStatus().equals("registered")) {
			codeResult = "0000";
		} else if (receiptStatus.getStatus().equals("rejected")) {
			codeResult = "1000";
		} else if (receiptStatus.getStatus().equals("error") && esodReceipt != null &&
				esodReceipt.getHeader() != null &&
				esodReceipt.getHeader().getAcknowledgementInfo() != null) {
			codeResult = esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
		}
		mainTpkgInFile.setCodeResult(codeResult);
		// собираем Result
		String resultText = null;
		if (esodReceipt != null && esodReceipt.getHeader() != null &&
				esodReceipt.getHeader().getAcknowledgementInfo() != null) {
			resultText = esodReceipt.getHeader().getAcknowledgementInfo().getResultText();
		}
		mainTpkgInFile.setResult(ApplicationA.getDescriptionByCode(codeResult, resultText));
		tpkgInFileRepo.update(mainTpkgInFile);
		// State 3 on every row, the status.xml row included, marks the receipt as handled.
		for (TpkgInFile tpkgInFile : tpkgInFiles) {
			tpkgInFile.setStateId(3);
			tpkgInFileRepo.update(tpkgInFile);
		}
	}

	/**
	 * Sets the same state on every given row and saves each one separately.
	 */
	private void updateFilesStateId(List<TpkgInFile> tpkgInFiles, int stateId) {
		for (TpkgInFile tpkgInFile : tpkgInFiles) {
			tpkgInFile.setStateId(stateId);
			tpkgInFileRepo.update(tpkgInFile);
		}
	}

	/**
	 * The main file is picked in the same order as addTpkgInFiles: ESODReceipt pair, then
	 * IESr2Protocol pair, then status.xml.
	 */
	private boolean checkSigMainFile(LkReceipt receipt, Path receiptTmpDir) {
		String mainFile = null;
		if (checkEsodReceiptFileAndSigExist(receipt.getFiles())) {
			mainFile = "ESODReceipt.xml";
		} else if (checkIESr2ProtocolReceiptFileAndSigExist(receipt.getFiles())) {
			mainFile = "IESr2Protocol.xml";
		} else {
			mainFile = getStatusXmlFileName(receipt);
		}
		Path mainFilePath = Path.of(receiptTmpDir.toString(), mainFile);
		Path mainFileSigPath = Path.of(receiptTmpDir.toString(), mainFile + ".sig");
		Result verifyMainFileSignResult = personalCabinetService.verifySign(mainFilePath.toString(), mainFileSigPath.toString());

		// Only a null result or code 1 fails. Any other code, including 0, passes.
		return !(verifyMainFileSignResult == null || verifyMainFileSignResult.getResultCode() == 1);

	}

	/**
	 * The first row is the main file and the only one given a receipt type. The status.xml row
	 * added after it has none. Its id comes from the insert, so every row here is already stored.
	 */
	private List<TpkgInFile> addTpkgInFiles(LkReceipt receipt, TpkgIn tpkgIn) {
		List<TpkgInFile> tpkgInFiles = new ArrayList<>();
		if (checkEsodReceiptFileAndSigExist(receipt.getFiles())) {
			TpkgInFile tpkgInFileESOD = TpkgInFile.builder()
					.tpkgId(tpkgIn.getId())
					.fileName("ESODReceipt.xml")
					.receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId()))
					.build();
			tpkgInFileESOD.setId(tpkgInFileRepo.insert(tpkgInFileESOD));
			tpkgInFiles.add(tpkgInFileESOD);
			TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
					.tpkgId(tpkgIn.getId())
					.fileName(getStatusXmlFileName(receipt))
					.build();
			tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
			tpkgInFiles.add(tpkgInFileStatus);
		} else if (checkIESr2ProtocolReceiptFileAndSigExist(receipt.getFiles())) {
			TpkgInFile tpkgInFileESOD = TpkgInFile.builder()
					.tpkgId(tpkgIn.getId())
					.fileName("IESr2Protocol.xml")
					.receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId()))
					.build();
			tpkgInFileESOD.setId(tpkgInFileRepo.insert(tpkgInFileESOD));
			tpkgInFiles.add(tpkgInFileESOD);
			TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
					.tpkgId(tpkgIn.getId())
					.fileName(getStatusXmlFileName(receipt))
					.build();
			tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
			tpkgInFiles.add(tpkgInFileStatus);
		} else {
			TpkgInFile tpkgInFileStatus = TpkgInFile.builder()
					.tpkgId(tpkgIn.getId())
					.fileName(getStatusXmlFileName(receipt))
					.receiptTypeId(decodeStateIdtoTypeId(tpkgIn.getStateId()))
					.build();
			tpkgInFileStatus.setId(tpkgInFileRepo.insert(tpkgInFileStatus));
			tpkgInFiles.add(tpkgInFileStatus);
		}
		return tpkgInFiles;
	}

	/**
	 * переводит состояние упаковки (6, 7, 8) в тип квитанции (4 - ИЭСз, 5 - ИЭСр1, 6 - ИЭСр2)
	 */
	private Integer decodeStateIdtoTypeId(Integer stateId) {
		// Example: state 6 becomes type 4 (IESz), 7 becomes 5 (IESr1) and 8 becomes 6 (IESr2).
		return stateId - 2;
	}

	/**
	 * State 1 plus a processing error id. The caller then moves the directory to Broken_files.
	 */
	private void setTpkgInSructureError(TpkgIn tpkgIn, int procErr) {
		log.info("шаг 10. обновление записи БД об упаковке обратных квитанций ");
		tpkgIn.setStateId(1);
		tpkgIn.setProcErrId(procErr);
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * registered or rejected gives 8, delivered gives 6 and processing gives 7. An error status
	 * uses the first digit of the ESODReceipt code: "1000" gives 6 and "2011" gives 7. In every
	 * other case the state is left as it is.
	 */
	private void setTpkgInState(TpkgIn tpkgIn, ReceiptStatus receiptStatus, ESODReceipt esodReceipt) {
		log.info("шаг 11. обновление записи БД об упаковке обратных квитанций ");
		// ошибка - 1, НК - 2, ПЭ - 3, Состояние загружено - 4, Состояние принято ЛК - 5,
		// Состояние загружено у него - 6, Состояние не загружено - 7
		// Передано НК, состояние отказ - 8
		if (receiptStatus == null || receiptStatus.getStatus() == null) {
			return;
		}
		if (receiptStatus.getStatus().equals("registered") || receiptStatus.getStatus().equals("rejected")) {
			tpkgIn.setStateId(8);
			tpkgInRepo.update(tpkgIn);
			return;
		} else if (receiptStatus.getStatus().equals("delivered")) {
			tpkgIn.setStateId(6);
			tpkgInRepo.update(tpkgIn);
			return;
		} else if (receiptStatus.getStatus().equals("processing")) {
			tpkgIn.setStateId(7);
			tpkgInRepo.update(tpkgIn);
			return;
		} else if (esodReceipt != null &&
				esodReceipt.getHeader() != null &&
				esodReceipt.getHeader().getAcknowledgementInfo() != null &&
				esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() != null) {
			String resultCode = esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
			if (receiptStatus.getStatus().equals("error")) {
				if (resultCode.startsWith("1") || resultCode.startsWith("0")) {
					tpkgIn.setStateId(6);
					tpkgInRepo.update(tpkgIn);
					return;
				} else if (resultCode.startsWith("2") ||
						resultCode.startsWith("3") ||
						resultCode.startsWith("4") ||
						resultCode.startsWith("5") ||
						resultCode.startsWith("6") ||
						resultCode.startsWith("7") ||
						resultCode.startsWith("8") ||
						resultCode.startsWith("9")) {
					tpkgIn.setStateId(7);
					tpkgInRepo.update(tpkgIn);
					return;
				}
			}
		}
	}

	/**
	 * Builds text such as "[[1].[m1] квитанций [r1], [2].[m2] квитанций [r2], ", numbering
	 * receipts from 1 with the parent message id and the receipt id.
	 */
	private String unloadableReceiptMessage(List<LkReceipt> unloadableReceipt) {
		StringBuilder message = new StringBuilder();
		int counter = 0;
		message.append("[");
		for (LkReceipt lkReceipt : unloadableReceipt) {
			counter++;
			message.append("[" + counter + "].[" + lkReceipt.getMessage() + "] квитанций [" + lkReceipt.getId() + "], ");
		}
		return message.toString();
	}

	/**
	 * Keeps the temp directory name under Receipt/TA/Broken_files, and sets the package file name
	 * to ESODReceipt.xml whatever the receipt contained.
	 */
	private void moveReceiptTmpDirToBrokenDir(Path receiptTmpDir, TpkgIn tpkgIn) {
		String receiptDirName = receiptTmpDir.getFileName().toString();
		Path brokenDirPath = Path.of(profileService.getStoragePath().toString(), "Receipt", "TA", "Broken_files", receiptDirName);
		try {
			MyFileUtils.moveDir(receiptTmpDir, brokenDirPath);
		} catch (Exception e) {
			log.error("Ошибка при перемещении файла входящей квитанции в директорию хранения некорректных квитанций", e);
		}
		tpkgIn.setDirName(Path.of("Receipt", "TA", "Broken_files", receiptDirName).toString());
		tpkgIn.setFileName("ESODReceipt.xml");
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * Replaces any broken folder with the same name: the target is deleted, the temp directory
	 * copied there, and then the source deleted. The stored path ends with the "dir" subfolder set
	 * up by receiveReceiptsFromLk.
	 */
	private void moveDirToBrokenDir(File dir, int tpkgInFileId, String iesFileName) {
		log.info("moveDirToBrokenDir()");
		Path dirRelated = Path.of("Receipt", "TA", "Broken_files", dir.getName());
		Path brokenDirPath = Path.of(profileService.getStoragePath().toString(), dirRelated.toString());
		try {
			MyFileUtils.deleteDirWithFiles(brokenDirPath.toFile());
			FileUtils.copyDirectory(dir, brokenDirPath.toFile());
			MyFileUtils.deleteDirWithFiles(dir);
		} catch (IOException e) {
			log.error("Ошибка при переносе архива входящей квитанции в директорию хранения некорректных квитанций", e);
		}
		// The package is reached through the file row's tpkgId.
		TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFileRepo.findById(tpkgInFileId).getTpkgId());
		tpkgIn.setDirName(Path.of(dirRelated.toString(), "dir").toString());
		tpkgIn.setFileName(iesFileName);
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * Downloads every listed file into the temp directory. It fails on an empty list, on a name
	 * that resolves outside the directory or to the directory itself (such as "../x" or ""), on a
	 * size that differs from the declared size, or on a download error. The first failure stops
	 * the loop.
	 */
	private boolean downloadLKFiles(LkReceipt receipt, Path receiptTmpDir) {
		if (receipt.getFiles() == null || receipt.getFiles().isEmpty()) {
			log.info("Список файлов квитанции пуст!");
			return false;
		}
		Path receiptBaseDir = receiptTmpDir.toAbsolutePath().normalize();
		for (LkFile lkFile : receipt.getFiles()) {
			Path downloadedFile = Path.of(receiptTmpDir.toString(), lkFile.getName()).toAbsolutePath().normalize();
			if (!downloadedFile.startsWith(receiptBaseDir) || downloadedFile.equals(receiptBaseDir)) {
				log.info("Недопустимое имя файла квитанции: " + lkFile.getName());
				return false;
			}
			try {
				personalCabinetService.getReceiptFile(receipt.getMessage(), receipt.getId(), lkFile.getId(), downloadedFile.toFile());
				// The declared size from the LK list must equal the byte length on disk.
				if (lkFile.getSize() != downloadedFile.toFile().length()) {
					log.info("Фактический размер файла " + lkFile.getName() + " не совпадает с указанным в списке квитанции");
					return false;
				}
			} catch (GetReceiptFileException e) {
				String errMsg = "Ошибка при скачивании файла " + lkFile.getName() +
						" с идентификтором: " + lkFile.getId() +
						", идентификатор квитанции = " + receipt.getId();
				log.info(errMsg);
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when both status.xml and status.xml.sig are listed, in any letter case. Null or
	 * empty lists fail.
	 */
	private boolean checkStatusFileAndSigExist(List<LkFile> files) {
		if (files == null || files.isEmpty()) {
			log.info("Список файлов пуст.");
			return false;
		}
		boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("status.xml"));
		boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("status.xml.sig"));
		if (hasStatusXml && hasStatusXmlSig) {
			return true;
		} else {
			log.info("Отсутствует файл(ы) status.xml и/или status.xml.sig");
			return false;
		}
	}

	/**
	 * Same test for the ESODReceipt.xml pair. This pair also decides the main file in
	 * addTpkgInFiles and checkSigMainFile.
	 */
	private boolean checkEsodReceiptFileAndSigExist(List<LkFile> files) {
		if (files == null || files.isEmpty()) {
			log.info("Список файлов пуст.");
			return false;
		}
		boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("ESODReceipt.xml"));
		boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("ESODReceipt.xml.sig"));
		if (hasStatusXml && hasStatusXmlSig) {
			return true;
		} else {
			log.info("Отсутствует файл(ы) ESODReceipt.xml и/или ESODReceipt.xml.sig");
			return false;
		}
	}

	/**
	 * Same test for the IESr2Protocol.xml pair, which is required for rejected igr statuses.
	 */
	private boolean checkIESr2ProtocolReceiptFileAndSigExist(List<LkFile> files) {
		if (files == null || files.isEmpty()) {
			log.info("Список файлов пуст.");
			return false;
		}
		boolean hasStatusXml = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("IESr2Protocol.xml"));
		boolean hasStatusXmlSig = files.stream().anyMatch(file -> file.getName().equalsIgnoreCase("IESr2Protocol.xml.sig"));
		if (hasStatusXml && hasStatusXmlSig) {
			return true;
		} else {
			log.info("Отсутствует файл(ы) IESr2Protocol.xml и/или IESr2Protocol.xml.sig");
			return false;
		}
	}

	/**
	 * @return список сообщений полученных с ЛК содержащих файлы-квитанции ИЭСз/ИЭСр1/ИЭСр2
	 */
	private List<LkMessage> getIESzIESr1IESr2() throws GetLkMessagesException {
		// Uses the separate receipts timeout and only the outbound route of each route record,
		// unlike getLkMessagesFromInbox.
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
		ZonedDateTime minZonedDateTime = ZonedDateTime.now().minusDays(configProperties.getLkTimeoutReceips());
		String minDateTime = dtf.format(minZonedDateTime);
		List<PCRoutes> pcRoutes = pcRoutesRepository.findPCRoutesByTpkgOut(minZonedDateTime.toLocalDateTime());

		List<LkMessage> messages = new ArrayList<>();
		for (PCRoutes pcRoute : pcRoutes) {
			messages.addAll(personalCabinetService.getMessages(pcRoute.getRouteOut(), minDateTime));
		}

		log.info("Список прочитанных сообщений с квитанциями ИЭСз / ИЭСр1 / ИЭСр2 из ЛК успешно получен.");
		return messages;
	}

	/**
	 * A new JAXBContext is built on every call. Parsing goes through
	 * unmarshalWithoutExternalEntities, as it does for the other two unmarshal helpers.
	 */
	public static ReceiptStatusIgr unmarshallingReceiptStatusIgr(Path filePath) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(ReceiptStatusIgr.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return (ReceiptStatusIgr) unmarshalWithoutExternalEntities(unmarshaller, filePath);
	}

	public static ReceiptStatusNs2 unmarshallingReceiptStatusNs2(Path filePath) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(ReceiptStatusNs2.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return (ReceiptStatusNs2) unmarshalWithoutExternalEntities(unmarshaller, filePath);
	}

	public static ESODReceipt unmarshallingESODReceipt(Path filePath) throws JAXBException {
		JAXBContext context = JAXBContext.newInstance(ESODReceipt.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		return (ESODReceipt) unmarshalWithoutExternalEntities(unmarshaller, filePath);
	}

	// разбор xml без DTD и внешних сущностей
	private static Object unmarshalWithoutExternalEntities(Unmarshaller unmarshaller, Path filePath) throws JAXBException {
		// I/O and StAX errors are wrapped in JAXBException, so callers catch one type. The reader
		// is closed before the stream is closed by try-with-resources.
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (InputStream in = Files.newInputStream(filePath)) {
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
				return unmarshaller.unmarshal(reader);
			} finally {
				reader.close();
			}
		} catch (IOException | XMLStreamException e) {
			throw new JAXBException(e.getMessage(), e);
		}
	}

	/**
	 * Marks the IES file row done (3) and stores the correlation id as guidTpkg. The package gets
	 * 4 for IES1 or 5 for IES2. Any other name leaves the package state unchanged but still saves
	 * it.
	 */
	private void setOkStatus(int tpkgInFileId, String iesFileName, String correlationId) {
		log.info("setOkStatus tpkgInFileId:{}, correlationId:{}", tpkgInFileId, correlationId);
		TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
		tpkgInFile.setStateId(3);
		tpkgInFile.setGuidTpkg(correlationId);
		tpkgInFileRepo.update(tpkgInFile);
		TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
		if (iesFileName.equalsIgnoreCase("IES1.xml")) {
			tpkgIn.setStateId(4);
		} else if (iesFileName.equalsIgnoreCase("IES2.xml")) {
			tpkgIn.setStateId(5);
		}
		tpkgInRepo.update(tpkgIn);
		log.info("tpkgIn:{}", tpkgIn.getGuid());
	}

	/**
	 * State 1 on both the file row and its package.
	 */
	private void setIncorrectStructure(int tpkgInFileId) {
		log.info("setIncorrectStructure()");
		TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
		tpkgInFile.setStateId(1);
		tpkgInFileRepo.update(tpkgInFile);
		TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
		tpkgIn.setStateId(1);
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * State 2 on both the file row and its package, used when the signature check fails.
	 */
	private void setSkziErrorStatus(int tpkgInFileId) {
		log.info("setSkziErrorStatus()");
		TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
		tpkgInFile.setStateId(2);
		tpkgInFileRepo.update(tpkgInFile);
		TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFile.getTpkgId());
		tpkgIn.setStateId(2);
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * перенос директории квитанции из временной директории в директорию хранения квитанций
	 *
	 * @param dir
	 * @param tpkgInFileId
	 * @param okud
	 */
	private void moveDirToTaDir(File dir, int tpkgInFileId, String okud, String dateCreate, String iesFileName) throws IOException {
		// dateCreate must be an ISO local date-time. The folder name uses the pattern
		// yyyy-dd-MM_HH-mm-ss. An existing folder with the same name is deleted first. Exceptions
		// reach the caller, which logs them.
		log.info("Перенос директории квитанции из временной директории в директорию хранения квитанций");
		LocalDateTime dt = LocalDateTime.parse(dateCreate);
		String formatedDateCreate = dt.format(DateTimeFormatter.ofPattern("yyyy-dd-MM_HH-mm-ss"));
		Path taDirRelated = Path.of("Receipt", "TA", okud + "_" + formatedDateCreate);
		Path taDirPath = Path.of(profileService.getStoragePath().toString(), taDirRelated.toString());
		MyFileUtils.deleteDirWithFiles(taDirPath.toFile());
		FileUtils.moveDirectory(dir, taDirPath.toFile());
		TpkgIn tpkgIn = tpkgInRepo.findById(tpkgInFileRepo.findById(tpkgInFileId).getTpkgId());
		tpkgIn.setDirName(Path.of(taDirRelated.toString(), "dir").toString());
		tpkgIn.setFileName(iesFileName);
		tpkgInRepo.update(tpkgIn);
	}

	/**
	 * dateCreate must be an ISO local date-time or LocalDateTime.parse throws. guid, guidMsg and
	 * result are copied as read.
	 */
	private void setTpkgInFileParams(int tpkgInFileId, Integer receiptTypeId, Map<String, String> iesData) {
		log.info("setTpkgInFileParams()");
		TpkgInFile tpkgInFile = tpkgInFileRepo.findById(tpkgInFileId);
		tpkgInFile.setGuid(iesData.get("guid"));
		tpkgInFile.setGuidMsg(iesData.get("guidMsg"));
		tpkgInFile.setDateCreate(LocalDateTime.parse(iesData.get("dateCreate")));
		tpkgInFile.setResult(iesData.get("result"));
		tpkgInFile.setReceiptTypeId(receiptTypeId);
		tpkgInFileRepo.update(tpkgInFile);
	}

	/**
	 * Returns the name as listed, keeping its case. When both IES names are present, the later
	 * entry wins. Null means no IES file.
	 */
	private String getIesFile(List<LkFile> lkFiles) {
		String iesFileName = null;
		for (int i = 0; i < lkFiles.size(); ++i) {
			String fileName = lkFiles.get(i).getName();
			if (fileName.equalsIgnoreCase(IES1_XML) || fileName.equalsIgnoreCase(IES2_XML)) {
				iesFileName = fileName;
			}
		}
		log.info("found ies file name: " + iesFileName);
		return iesFileName;
	}

	/**
	 * Each archive goes into a new random subdirectory of java.io.tmpdir as file_<msgId>.zip. An
	 * id that would place the file outside that directory throws IOException, which the caller
	 * records as a download error.
	 */
	private File downloadLkMessageFilesZip(String msgId) throws PersonalCabinetException, IOException {
		log.info("downloadLkMessageFilesZip()");
		Path tempPath = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
		MyFileUtils.deleteDirWithFiles(tempPath.toFile());
		if (!Files.exists(tempPath)) {
			tempPath.toFile().mkdirs();
		}
		File file = new File(tempPath.toString(), "file_" + msgId + EXTENSION_ARCH);
		Path tempBaseDir = tempPath.toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		if (!filePath.startsWith(tempBaseDir) || filePath.equals(tempBaseDir)) {
			throw new IOException("Недопустимый идентификатор сообщения: " + msgId);
		}
		personalCabinetService.getMessage(msgId, file);
		return file;
	}

	/**
	 * An unpacking error is only logged. The message is then skipped later when no subdirectory is
	 * found.
	 */
	private void unpackingZips(Map<String, File> zips) {
		log.info("unpackingZips()");
		for (Map.Entry<String, File> entry : zips.entrySet()) {
			File zip = entry.getValue();
			try {
				log.info("zip.getAbsolutePath() = " + zip.getAbsolutePath());
				log.info("zip.getParent() = " + zip.getParent());
				MyFileUtils.decompress(zip.getAbsolutePath(), zip.getParent());
			} catch (IOException e) {
				log.error("Ошибка при разархивации квитанции от ЛК.", e);
			}
		}
	}

	/**
	 * Inserts the package row, with the message id as guid and the title text as subject, and one
	 * file row with the IES name. It returns the file row id, which the later state calls use to
	 * find the package again.
	 */
	private int insertDataToTpkgInFile(String msgId, String iesFileName, String titleTxt) {
		TpkgIn tpkgIn = TpkgIn.builder()
				.dateReceive(LocalDateTime.now())
				.receiveMethodId(3)
				.typeId(3)
				.taskId(2)
				.guid(msgId)
				.dateCreate(LocalDateTime.now())
				.msgSubject(titleTxt)
				.build();

		int tpkgInId = tpkgInRepo.insert(tpkgIn);

		TpkgInFile tpkgInFile = TpkgInFile.builder()
				.tpkgId(tpkgInId)
				.fileName(iesFileName)
				.build();

		return tpkgInFileRepo.insert(tpkgInFile);
	}

	/**
	 * On the DeltaDaemon thread, the URL, login, password and tool path come from common
	 * properties. Otherwise they come from the profile, or the common settings when the profile is
	 * empty. Every missing item, the public certificate included, is added to one message, so a
	 * missing login and password yields a single code-1 result that names both.
	 */
	private Result checkLkCredentials() {
		CabinetDto cabinetDto = null;
		if (Thread.currentThread() instanceof DeltaDaemon) {
			cabinetDto = new CabinetDto();
			cabinetDto.setUrl(commonProperties.getProperty("cabinet.host"));
			cabinetDto.setLogin(commonProperties.getProperty("cabinet.login"));
			cabinetDto.setPassword(commonProperties.getProperty("cabinet.password"));
			cabinetDto.setCryptcp(commonProperties.getProperty("cabinet.cryptcp"));
		} else {
			Result paramsResult = profileDBService.getCabinetParamsOrCommon();
			if (paramsResult.getResultCode() != 0) {
				return new Result(1, paramsResult.getMessage());
			}
			cabinetDto = (CabinetDto) paramsResult.getData();
		}
		boolean hasAllParams = true;
		String errorMsg = "Параметры: ";
		if (StringUtils.isEmpty(cabinetDto.getUrl())) {
			hasAllParams = false;
			errorMsg += "Адрес личного кабинета, ";
		}
		if (StringUtils.isEmpty(cabinetDto.getLogin())) {
			hasAllParams = false;
			errorMsg += "Пользователь, ";
		}
		if (StringUtils.isEmpty(cabinetDto.getPassword())) {
			hasAllParams = false;
			errorMsg += "Пароль, ";
		}
		if (StringUtils.isEmpty(cabinetDto.getCryptcp())) {
			hasAllParams = false;
			errorMsg += "Путь до программы CryptCP, ";
		}
		File publicCertificate = profileDBService.getPublicCertificate();
		if (publicCertificate == null) {
			hasAllParams = false;
			errorMsg += "Публичный сертификат, ";
		}
		if (!hasAllParams) {
			errorMsg += " не заполнены, перейдите в Управление - Профиль - Настройки каналов связи и заполните разделы Личный кабинет и Сертификаты (если раздел Личный кабинет в профиле не заполнен, то используются данные из Управление - Профиль - Настройки приложения - Системные)";
			return new Result(1, errorMsg);
		}
		return new Result(0);
	}
}
