package ru.ixravik.uc.uccontainer.service;
import static ru.ixravik.uc.uccontainer.service.logger.ActionStates.ACTION_ERROR;
import static ru.ixravik.uc.uccontainer.service.logger.ActionStates.EXECUTED;
import static ru.ixravik.uc.uccontainer.service.logger.ActionStates.WARNING;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutInsertException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignOrEcryptException;
import ru.ixravik.uc.uccontainer.exception.GetSignersFromPluginException;
import ru.ixravik.uc.uccontainer.exception.SaveMultipartFilesToTmpDirException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.model.Oes;
import ru.ixravik.uc.uccontainer.repo.MachineReadPoaRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.service.tpkg.TALKSignService;
import ru.ixravik.uc.uccontainer.service.tpkg.TransportPackageOutService;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.TransportPackageUtils;
import ru.ixravik.uc.uccontainer.web.PluginClient;
import java.util.Arrays;
import java.util.Optional;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoEncryptException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoFileException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkOptionIdException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.dto.report.StatusReport;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import org.apache.commons.io.FileUtils;
import ru.ixravik.uc.uccontainer.exception.EcnryptTALKException;
import ru.ixravik.uc.uccontainer.exception.ProfileException;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.SignTALKException;
import ru.ixravik.uc.uccontainer.model.db.MachineReadPoa;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignRoleCertificate;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import java.nio.charset.StandardCharsets;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.commons.compress.utils.FileNameUtils;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutTypeEnum;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import ru.ixravik.uc.uccontainer.model.xml.TaLkDescription;
import ru.ixravik.uc.uccontainer.model.xml.ta.MachineReadPoaDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutFileDescr;
import ru.ixravik.uc.uccontainer.model.xml.ta.TpkgOutSignDescr;

/**
 * Spring service whose only instance fields are injected collaborators; every method keeps its
 * working data in locals, so concurrent calls share only the database, the storage directory and
 * the system temp directory.
 */
@Service
@Deprecated
public class PrepareTaLkDepricatedServiceImpl implements PrepareTaLkDepricatedService {

    private static final Logger log = LoggerFactory.getLogger(PrepareTaLkDepricatedServiceImpl.class);

    /**
     * Suffix that unpackZips matches, ignoring case, to decide which uploaded files are archives
     * to expand.
     */
    private static final String EXTENSION_ARCH = ".zip";
    private static final String WINDOWS_1251 = "Windows-1251";
    private static final String OKO_PLUGIN_ID = "325476";
    private static final String PPED_PLUGIN_ID = "10819";

    @Autowired
    private TpkgOutRepo tpkgOutRepo;
    @Autowired
    private TpkgOutFileRepo tpkgOutFileRepo;
    @Autowired
    private ModelMapper modelMapper;
    @Autowired
    private TpkgOutSignRepo tpkgOutSignRepo;
    @Autowired
    private SignTypeRoleRepo signTypeRoleRepo;
    /**
     * Supplies signer role ids for a report, either from OES head info, from a schema href, or
     * from a stored Report row.
     */
    @Autowired
    private PluginClient pluginClient;
    @Autowired
    private ReportRepository reportRepository;
    /**
     * Consulted only to read the version of a fixed plugin id, which is stored on every new
     * package.
     */
    @Autowired
    private PluginsRegister pluginsRegister;
    /**
     * Action journal: beginAction returns an id that the later logEvent and endAction calls for
     * the same operation pass back; the public methods close their action with endAction before
     * returning a Result.
     */
    @Autowired
    private LoggerAPIService loggerAPIService;
    /**
     * Source of crypto settings and stored files: the command-line utility path, private and
     * public certificates, and files pulled by id.
     */
    @Autowired
    private ProfileDBService profileDBService;
    @Autowired
    private MachineReadPoaRepository machineReadPoaRepository;
    /**
     * Gives the storage root that every relative package directory is resolved against, and the
     * timestamp settings used when signing and encrypting.
     */
    @Autowired
    private ProfileService profileService;
    /**
     * Fetches the stored file of a report to a local path; the code below handles a .zip and a
     * .xml result.
     */
    @Autowired
    private ReportReestrAPIService reportReestrAPIService;
    @Autowired
    private TransportPackageOutService transportPackageOutService;
    /**
     * Performs the signing step; code here reads the package state after each sign call to decide
     * whether encryption is due.
     */
    @Autowired
    private TALKSignService talkSignService;

    /**
     * Packages uploaded files when the caller gives no signer list, reading the signer role ids
     * from the report plugins instead. attorneys holds one flag per uploaded file in the order of
     * multipartFiles. Example: a single upload r.zip holding a.xml and a.pdf with attorneys [true]
     * becomes paths [a.xml, a.pdf] with flags [false, false], because files taken out of an
     * archive are never attorneys.
     */
    @Override
    public Result createTaLkFromDiskWithoutSigners(MultipartFile[] multipartFiles, boolean[] attorneys, int packageOptionId) {
        //Начало логгирования
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        List<Path> paths;
        List<Boolean> attorneysList = new ArrayList<>(); //список доверенностей - по порядку файлов
        try {
            // Saving and zip expansion share one try, so either failure ends the action with
            // ACTION_ERROR and code 1 before any OES file is examined.
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
            for(boolean attorney : attorneys){
                attorneysList.add(attorney);
            }
            // Zips are replaced by their contents, and the flag list is rebuilt so that the flag
            // at index i still belongs to the path at index i.
            Lists newLists = unpackZips(paths, attorneysList);
            paths = newLists.getPaths();
            attorneysList = newLists.getAttorneys();
        } catch (SaveMultipartFilesToTmpDirException e) {
            // Upload failures return before any temp directory is known, so nothing is deleted on
            // this path.
            log.error("Error upload files to tmp dir ", e);
            String msg = "Ошибка при загрузке файлов во временную директорию:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (IOException e) {
            log.error("Error while unpacking uploaded arch ", e);
            String msg = "Ошибка при распаковке загруженного архива с отчетом:" + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        }

        try {
            // Only .xml files that pass the OES structure check are used to find signers. When
            // none is found the list is empty and the code-2 branch below answers, so an upload
            // without any OES gets the missing-signers message, not the OES-not-found message from
            // createTaLkFromDisk.
            List<Path> reportPaths = seekOESs(paths);
            //получение подписантов по файлам-отчетам
            int[] sigIds = getSignersByReports(reportPaths);
            // Code 2 means signer information is missing; the temp files are removed because no
            // package will be built from them.
            if(sigIds == null || sigIds.length == 0){
                String msg = "Нет информации о подписантах отчета. Необходимо заполнить список " +
                        "подписантов до упаковки отчета.";
                deleteTmpFiles(paths);
                loggerAPIService.endAction(operId, msg, WARNING.Id());
                return new Result(2, msg);
            }

            // createTaLkFromDisk returns a Result for validation failures and throws for read,
            // packaging or sign/encrypt failures. Both kinds end the action here, and each catch
            // below also deletes the upload temp directories.
            Result createResult = createTaLkFromDisk(operId, paths, attorneysList, sigIds, packageOptionId);
            if(createResult.getResultCode() != 0) {
                loggerAPIService.endAction(operId, createResult.getMessage(), ACTION_ERROR.Id());
            } else {
                loggerAPIService.endAction(operId, "ТА сформирован", EXECUTED.Id());
            }
            return createResult;
        } catch (CantReadOesFileException e) {
            log.error("Ошибка при чтении файла отчета", e);
            deleteTmpFiles(paths);
            String msg = "Ошибка при чтении файла отчета: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (CreateTaLkException e) {
            log.error("Ошибка при упаковке ТАЛК", e);
            deleteTmpFiles(paths);
            String msg = "Ошибка при упаковке ТАЛК: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(1, msg);
        } catch (GetSignersFromPluginException e) {
            log.warn(e.getMessage());
            deleteTmpFiles(paths);
            String msg = "Нет информации о подписантах отчета. Необходимо заполнить список подписантов до " +
                    "упаковки отчета: " + e.getMessage();
            loggerAPIService.endAction(operId, msg, WARNING.Id());
            return new Result(2, msg);
        } catch (CreateTaLkNoSignOrEcryptException e) {
            log.warn(e.getMessage());
            deleteTmpFiles(paths);
            loggerAPIService.endAction(operId, e.getMessage(), WARNING.Id());
            return new Result(3, e.getMessage());
        }
    }

    /**
     * Получение идентификаторов подписантов из плагинов с проверкой равенства идентификаторов разных плагинов
     * @param reportPaths список путей к файлам-отчетам
     * @return массив идентификаторов подписантов, которые использовались при формировании отчетов
     * @throws CantReadOesFileException ошибка при чтении файла, по которому определяется плагин для
     *         получения подписантов
     * @throws GetSignersFromPluginException ошибка при получении подписантов из плагина
     */
    private int[] getSignersByReports(List<Path> reportPaths)
                                            throws CantReadOesFileException, GetSignersFromPluginException {

        // Signer ids of all reports are merged with no duplicates; uniqueness is checked with
        // contains on the list itself.
        List<Integer> allSigners = new ArrayList<>();

        for(Path reportPath : reportPaths) {
            Integer[] signersIds;
            // Only the OES head is read to choose the plugin. A report whose OES type matches the
            // fixed string tested by isOko asks one plugin with its OES info. Any other report
            // must be an XBRL file whose schemaRef href is accepted by isPped, and that href is
            // sent to the other plugin.
            OesInfo oesInfo = TransportPackageUtils.readOesHeadInfo(reportPath);
            if (isOko(oesInfo)) {
                signersIds = pluginClient.getSignersFromOkoPlugin(oesInfo);
            } else {
                String linkValue;
                if ((linkValue = isPped(reportPath)) == null) {
                    throw new GetSignersFromPluginException("Не определено расширение(плагин) " +
                            "отчета для получения из него ролей подписантов");
                }
                signersIds = pluginClient.getSignersFromPpedPlugin(linkValue);
            }

            // One report without signer roles stops the whole run, even when the other reports did
            // return roles.
            if (signersIds == null || signersIds.length == 0) {
                throw new GetSignersFromPluginException("Не получены роли-подписанты отчета из " +
                        "расширения");
            }

            //собираем уникальные идентификаторы в один список
            for (int i = 0; i < signersIds.length; i++) {
                if(!allSigners.contains(signersIds[i]))
                    allSigners.add(signersIds[i]);
            }

        }

        // Sorted ascending so the ids come back in a fixed order. Example: report A gives [3, 1]
        // and report B gives [1, 2]; they merge to [3, 1, 2] and are returned as [1, 2, 3].
        Collections.sort(allSigners);

        int[] sigIds = allSigners.stream().mapToInt(i -> i).toArray();

        return sigIds;
    }

    /**
     * Поиск первого файла-отчета среди файлов пакета.
     *
     * @param paths список имен всех файлов пакета
     */
    private Path seekFirstOES(List<Path> paths) throws CantReadOesFileException {
        // Returns the first path, in list order, whose name ends in .xml in any case and passes
        // the OES structure check. XML files that fail the check are logged and skipped, and a
        // list with no match throws CantReadOesFileException.
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                try {
                    if(TransportPackageUtils.isOesFile(path)){
                        return path;
                    }
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета.", e);
                }
            }
        }
        throw new CantReadOesFileException("В списке не найден файл отчета");
    }

    /**
     * Поиск всех файлов с отчетами.
     * @param paths список имен всех файлов пакета
     */
    private List<Path> seekOESs(List<Path> paths) throws CantReadOesFileException {
        // Same filter as seekFirstOES, but collects every OES in list order and returns an empty
        // list instead of throwing when none is found.
        List<Path> oesList = new ArrayList<>();
        for (Path path : paths) {
            if (path.getFileName().toString().toLowerCase().endsWith(".xml")) {
                try {
                    if(TransportPackageUtils.isOesFile(path)){
                        oesList.add(path);
                    }
                } catch (CheckOesFileStructureException e) {
                    log.warn("найден файл xml - не файл отчета:" + path);
                }
            }
        }
        return oesList;
    }

    /**
     * Pair of lists returned by unpackZips; Lombok supplies the getters and the two-argument
     * constructor. createTaLkFromDisk reads both lists by the same index.
     */
    @Data
    @AllArgsConstructor
    private class Lists{
        List<Path> paths;
        List<Boolean> attorneys;
    }
    /**
     * Expands each path ending in .zip into the zip's own directory, deletes the zip and flags
     * every extracted file as not an attorney. Other paths keep their place and take the input
     * flag at their index, when there is one. The extracted paths are not examined again here.
     * Example: [r.zip holding a.xml and b.pdf, c.pdf] with flags [false, true] gives [a.xml,
     * b.pdf, c.pdf] and [false, false, true].
     */
    private Lists unpackZips(List<Path> paths, List<Boolean> attorneysList) throws IOException {
        //распаковываем все архивы уровня 1
        List<Path> newList = new LinkedList<>();
        List<Boolean> newAttorneysList = new ArrayList<>();
        int i = 0;
        for(Path path : paths){
            // A null path is not treated as an archive and is passed through as it is.
            if(path != null && path.getFileName().toString().toLowerCase().endsWith(EXTENSION_ARCH)){
                List<Path> unziped = MyFileUtils.unZip(path, path.getParent());
                newList.addAll(unziped);
                // The zip is removed from disk and never enters the new list, so later steps see
                // only its contents.
                Files.deleteIfExists(path);
                for(Path unzipedPath : unziped){
                    newAttorneysList.add(false); //добавляем доверенности. Из распакованных архивов не берем
                }
            } else {
                newList.add(path);
                if(attorneysList.size() > i){ //признак доверенности берется, только если для файла есть позиция
                    newAttorneysList.add(attorneysList.get(i));
                }
            }
            i++;
        }
        return new Lists(newList, newAttorneysList);
    }

    /**
     * Same upload flow as createTaLkFromDiskWithoutSigners, but the caller's signer role ids are
     * used as given, with no plugin lookup, no sorting and no removal of duplicates. A null or
     * empty list ends with code 2 before any file is saved.
     */
    @Override
    public Result createTaLkFromDiskWithSigners(MultipartFile[] multipartFiles, boolean[] attorneys,
                                                int packageOptionId, int[] signers) {
        //Начало логгирования
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DISK.id(),
                ShellAction.getExtName(), ShellAction.getVersion());

        if(signers == null || signers.length == 0) {
            String msg = "Нет информации о подписантах отчета. Необходимо заполнить список " +
                    "подписантов до упаковки отчета.";
            loggerAPIService.endAction(operId, msg, ACTION_ERROR.Id());
            return new Result(2, msg);
        }

        // The flags are copied into a list before the upload is saved, because unpackZips needs a
        // List to rebuild.
        List<Boolean> attorneysList = new ArrayList<>(); //список доверенностей - по порядку файлов
        for(boolean attorney : attorneys){
            attorneysList.add(attorney);
        }

        List<Path> paths;
        try {
            // The failure messages here are fixed texts; the exception detail goes only to the
            // log.
            paths = MyFileUtils.saveMultipartFilesToTmpDir(multipartFiles);
            Lists newLists = unpackZips(paths, attorneysList);
            paths = newLists.getPaths();
            attorneysList = newLists.getAttorneys();
        } catch (SaveMultipartFilesToTmpDirException e) {
            log.error("Ошибка при загрузке файлов.", e);
            loggerAPIService.endAction(operId, "Ошибка при загрузке файлов.", ACTION_ERROR.Id());
            return new Result(1, "Ошибка при загрузке файлов.");
        } catch (IOException e) {
            log.error("Ошибка при распаковке загруженного архива с отчетом.", e);
            loggerAPIService.endAction(operId,
                    "Ошибка при распаковке загруженного архива с отчетом.", ACTION_ERROR.Id());
            return new Result(1, "Ошибка при распаковке загруженного архива с отчетом.");
        }

        Result createResult;
        try {
            // A thrown CreateTaLkException is reported with code 1 and its own message; a sign or
            // encryption gap gives code 3.
            createResult = createTaLkFromDisk(operId, paths, attorneysList, signers, packageOptionId);
        } catch (CreateTaLkException e) {
            loggerAPIService.endAction(operId, "Ошибка формирования ТА.", ACTION_ERROR.Id());
            return new Result(1, e.getMessage());
        } catch (CreateTaLkNoSignOrEcryptException e) {
            loggerAPIService.endAction(operId, e.getMessage(), WARNING.Id());
            return new Result(3, e.getMessage());
        }

        if(createResult.getResultCode() != 0) {
            loggerAPIService.endAction(operId, createResult.getMessage(), ACTION_ERROR.Id());
        } else {
            loggerAPIService.endAction(operId, "ТА сформирован", EXECUTED.Id());
        }

        return createResult;
    }


	/**
	 * Packages stored reports by id, taking signer roles from each report's plugin. Option 1 tries
	 * one multiform package and falls back to one package per report when the multiform step
	 * throws CreateTaLkOptionIdException, for example when all the reports together yield fewer
	 * than two OES files. Option 2 goes straight to per-report packages, and any other value gives
	 * code 1. Every branch closes the action with the Result it returns.
	 */
	@Override
	public Result createTaLkFromDbWithoutSigners(int reportIds[], int packageOptionId) {
		log.info("start createTaLkFromDbWithoutSigners reportIds={},{}", reportIds, packageOptionId);
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id(), ShellAction.getExtName(),
                ShellAction.getVersion());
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
	 * Builds one package per report with that report's plugin signers. A report whose pluginId
	 * equals the same literal as PPED_PLUGIN_ID, or whose plugin gives no roles, ends the loop at
	 * once with code 2, and a sign/encrypt gap ends it with code 3. These early results carry no
	 * package ids, even for packages built in earlier iterations. Missing reports and packaging
	 * errors are appended to errorMsgs and the loop goes on, giving code 1 with the ids that
	 * succeeded.
	 */
	private Result createTaLkFromDbWithoutSignersSingleform(long operId, int[] reportIds) {

		List<Integer> packageIds = new ArrayList<>();
		StringBuilder errorMsgs = new StringBuilder();

		for (Integer reportId : reportIds) {

			Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());
			try {

				if (reportOpt.isPresent()) {
					
					Report report = reportOpt.get();
					
					if(report.getPluginId().equals("10819")) {
						return new Result(2,
								"Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.");
					}
					
					// The plugin is asked with the stored Report row, not with a file.
					Integer []signersIds = pluginClient.getSignersFromPlugin(report);
					
					if(signersIds == null || signersIds.length ==0) {
						return new Result(2,
								"Нет информации о подписантах отчета. Необходимо заполнить список подписантов до упаковки отчета.");
					}
					
					// The boxed Integer[] from the plugin is unboxed for processOneOesFromDb; a
					// null element would fail here on unboxing.
					int[] sigIds = Arrays.stream(signersIds).mapToInt(id->id).toArray();
					int tpkgId = processOneOesFromDb(operId, report, sigIds);
					packageIds.add(tpkgId);
				} else {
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
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).", packageIds);
        } else {
            return new Result(1, errorMsgs.toString(), packageIds);
        }
	}

	/**
	 * Loads all reports first and merges their plugin signer roles into one sorted list with no
	 * duplicates, then builds a single package from every report found. Example: roles [2, 5] and
	 * [5, 1] become [1, 2, 5]. The code-2 checks return before any package is built.
	 * CreateTaLkOptionIdException from processListOesFromDbMultiform is not caught, so the public
	 * caller can fall back to per-report packaging.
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
				
				// Only reports that passed both signer checks are packed.
				reports.add(report);
				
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

		// The merged roles are sorted, so the required-signer rows are stored in ascending role
		// order.
		Collections.sort(allSigners);
        int[] sigIds = allSigners.stream().mapToInt(id -> id).toArray();

        // Reports that were not found are already in errorMsgs, so a package built from the rest
        // still returns code 1 together with its id.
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
	 * Turns each report into one or more Oes entries and packs them all into one package with
	 * source id 1. A registry file ending in .zip is expanded. With one OES inside, the other
	 * extracted files become that entry's other files. With several OES inside, the first keeps
	 * the report's entry, each further OES gets its own entry, and no extracted non-OES file is
	 * passed on. A .xml file is used as it is. After packaging, every report still in the FORMED
	 * state is set to PACKED, also when signing or encryption stayed incomplete.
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

					if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {

						// The shared lists are reset for each report so that unpackZips sees only
						// this report's file. otherFiles is replaced rather than cleared, because
						// the previous list may already belong to an earlier Oes.
						files.clear();
						attorneys.clear();
						otherFiles = new ArrayList<>();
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

						if (oesFilePathList != null && oesFilePathList.size() > 1) {
							oesFilePath = oesFilePathList.get(0);
							oes.setOesFilePath(oesFilePath);
							oes.setOtherFiles(new ArrayList<>());
							oes.setOesInfo(TransportPackageUtils.readOesInfo(oesFilePathList.get(0)));

							// Index 0 is already stored on the report's own entry, so the extra
							// entries start at 1. All of them carry the same report id, so their
							// TpkgOutFile rows point to the same report.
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

				
				// The report's own entry gets its OES info read again from oesFilePath, which by
				// now is the single or first OES of a zip, or the .xml file itself. This is also
				// what fills the info in the .xml case.
				try {
					OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFilePath);
					oes.setOesInfo(oesInfo);
				} catch (CantReadOesFileException e) {
					throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
				}
			}

			// Fewer than two OES entries is refused here, and the exception lets the public caller
			// switch to per-report packaging. Example: two reports with one OES each give two
			// entries and pass; one report whose zip holds three OES files gives three entries and
			// also passes.
			if (oesList.size() < 2)
				throw new CreateTaLkOptionIdException("Количество переданных отчетов не соответствует режиму упаковки");

			try {
				// computeRoute gives the shared delivery route or null, and source id 1 marks the
				// database. A route mismatch throws CreateTaLkException before anything is
				// written.
				int tpkgId = processingListOesFromDiskMultiform(operId, oesList, signers, computeRoute(reports),1);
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
			throw rethrow(thrown);
		}
	}

    /**
     * Returns the delivery route shared by all reports, compared ignoring case and spelled as in
     * the first report. Examples: routes [A, a] give A; [A, B] throw CreateTaLkException; a first
     * report without a route returns null at once, without looking at the rest. An empty list, or
     * a route that is empty in every report, gives null.
     */
    private String computeRoute(List<Report> reports) throws CreateTaLkException {

        String route = null;
        for (Report report : reports) {
            if (route == null && report.getPcRoute() != null)
                route = report.getPcRoute();
            else if ((route == null) && (report.getPcRoute() == null))
                return null;
            else if ((route != null) && (!route.equalsIgnoreCase(report.getPcRoute())))
                throw new CreateTaLkException("Отчеты имеют не одинаковые маршруты, их упаковка в один ТА невозможна.");
            else if ((route != null) && (report.getPcRoute() == null))
                return null;
        }
        if ((route != null) && (route.isEmpty())) return null;
        return route;
    }

    /**
     * Формирует ta lk из отчетов, хранящихся в БД.
     *
     * @param reportIds массив id отчетов, хранящихся в БД
     * @param packageOptionId опция упаковки ta/lk: 1 - multiform; 2 - singleform
     * @param signers массив id подписантов
     * @return результат формирования ta
     */
    @Override
    public Result createTaLkFromDbWithSigners(int[] reportIds, int packageOptionId, int[] signers) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PACK_TA_DB.id(), ShellAction.getExtName(), ShellAction.getVersion());

        // Same dispatch as createTaLkFromDbWithoutSigners, but the given signer ids are used for
        // every package and no plugin is asked.
        if (packageOptionId == 1) {
            try {
                Result result = createTaLkFromDbWithSignersMultiform(operId, reportIds, signers);
                loggerAPIService.endAction(operId, result);
                return result;
            } catch (CreateTaLkOptionIdException e) {
                log.warn(e.getMessage());
                Result result = createTaLkFromDbWithSignersSingleform(operId, reportIds, signers);
                loggerAPIService.endAction(operId, result);
                return result;
            }
        } else if (packageOptionId == 2) {
            Result result = createTaLkFromDbWithSignersSingleform(operId, reportIds, signers);
            loggerAPIService.endAction(operId, result);
            return result;
        } else {
            Result result = new Result(1, "Недопустимый вариант упаковки.");
            loggerAPIService.endAction(operId, result);
            return result;
        }
    }

    /** Пакует все отчеты в один ТА ЛК
     *
     * @param operId - ид операции, связанной с процессом упаковки
     * @param reportIds - массив id отчетов
     * @return status
     * @throws CreateTaLkOptionIdException - для пересоздания ta/lk в отдельных упаковках
     */
    private Result createTaLkFromDbWithSignersMultiform(long operId, int[] reportIds, int[] signers) throws CreateTaLkOptionIdException {

        List<Integer> packageIds = new ArrayList<>();
        StringBuilder errorMsgs = new StringBuilder();

        List<Report> reports = new ArrayList<>();

        // Missing report ids are recorded as errors and skipped, and the package is built from the
        // reports that exist. If none exist, the empty list reaches processListOesFromDbMultiform,
        // which throws CreateTaLkOptionIdException, so the caller falls back to per-report
        // packaging.
        for (Integer reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());
            if (reportOpt.isPresent()) {
                Report report = reportOpt.get();
                reports.add(report);
            } else {
                log.error("Результат упаковки отчета с id = " + reportId + ": ОЭС не найден.");
                errorMsgs.append("ОЭС не найден.");
            }
        }

        try {

            int tpkgId = processListOesFromDbMultiform(operId, reports, signers);
            packageIds.add(tpkgId);

        } catch (CreateTaLkException |CreateTaLkNoFileException | OesFileException e) {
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
     * Формирует отдельный ТА ЛК для каждого отчета из БД
     *
     * @return результат формирования ТА
     */
    private Result createTaLkFromDbWithSignersSingleform(long operId, int[] reportIds, int[] signers) {
        List<Integer> packageIds = new ArrayList<>();

        StringBuilder errorMsgs = new StringBuilder();

        // A sign/encrypt gap does not stop this loop. The latest such exception is kept and every
        // report is still processed. At the end the code-3 result is returned ahead of any other
        // errors, with the ids of the packages that finished.
        CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null;

        for (Integer reportId : reportIds) {
            Optional<Report> reportOpt = reportRepository.findById(reportId.longValue());

            try {
                if (reportOpt.isPresent()) {
                    int tpkgId = processOneOesFromDb(operId, reportOpt.get(), signers); // обработаем ОЭС из БД
                    packageIds.add(tpkgId);
                } else {
                    log.error("Результат упаковки отчета с id = " + reportId + ": ОЭС не найден.");
                    errorMsgs.append("Отчет не найден в базе данных.");
                }
            } catch (CreateTaLkException e) {
                log.error("", e);
                errorMsgs.append("Результат обработки файла ");
                errorMsgs.append(reportOpt.get().getFileName()).append(": ").append(e.getMessage()).append("; ");
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs.append(e.getMessage());
            } catch (CreateTaLkNoSignOrEcryptException e) {
                createTaLkNoSignOrEcryptException = e;
                loggerAPIService.logEvent(operId, "Упаковка ТАЛК в отдельные упаковки", e.getMessage(), EventStates.WARNING.Id());
            }
            // Logged after each report, whatever its outcome.
            loggerAPIService.logEvent(operId, "Упаковка ТАЛК в отдельные упаковк", "Упакован ОЭС", EventStates.EXECUTED.Id());
        }

        if (createTaLkNoSignOrEcryptException != null) {
            return new Result(3, createTaLkNoSignOrEcryptException.getMessage(), packageIds);
        }

        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).", packageIds);
        } else {
            return new Result(1, "Ошибка формирования ТА:" + errorMsgs.toString(), packageIds);
        }
    }

    /** Обрабатывает один отчет полученный из БД
     *
     * @param operId - ид операции, связанной с процессом упаковки
     * @param report - отчет из БД
     * @param signers - массив id подписантов
     * @return tpkgid
     * @throws CreateTaLkException
     * @throws CreateTaLkNoFileException
     * @throws OesFileException
     * @throws CreateTaLkNoSignOrEcryptException
     */
    private int processOneOesFromDb(long operId, Report report, int[] signers) throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignOrEcryptException {

        log.info("Упаковка ТА ЛК из БД. Начало.");

        // These lists feed unpackZips: one registry file with a false attorney flag. Attorney
        // files never come from the registry, so the Oes below gets an empty attorney list.
        List<Path> files = new ArrayList<>();
        List<Path> otherFiles = new ArrayList<>();
        List<Boolean> attorneys = new ArrayList<>();

        Path oesFilePath;

        try {
            // Получаем файл отчета из реестра отчетной информации
            oesFilePath = reportReestrAPIService.getStoredReportFile(report);

            // For a zip, the first OES in the extracted list becomes the report file and every
            // other extracted file is passed on as an other file. Since there are no attorneys,
            // processingOneOesFromDisk then requires each of them to be an attachment listed in
            // that OES. A file with any other name, such as a .xml, is used directly with no other
            // files.
            if (oesFilePath != null && oesFilePath.getFileName().toString().toLowerCase().endsWith(".zip")) {
                files.add(oesFilePath);
                attorneys.add(false);

                Lists newLists = unpackZips(files, attorneys);
                oesFilePath = seekFirstOES(newLists.getPaths());

                for (Path path : newLists.getPaths()) {
                    if (oesFilePath != path)
                        otherFiles.add(path);
                }
            }
        } catch (ReportReestrAPIException e) {
            log.error("Не удалось получить файл отчета из реестра отчетной информации: ", e);
            throw new CreateTaLkException("Не удалось получить файл отчета из реестра отчетной информации.id отчета = " + report.getId() + ": " + e.getMessage());
        } catch (IOException e) {
            log.error("Не удалось распаковать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось распаковать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
        } catch (CantReadOesFileException e) {
            log.error("Не удалось прочитать файл отчета, полученный из реестра отчетной информации:", e);
            throw new CreateTaLkException("Не удалось прочитать файл отчета, полученный из реестра отчетной информации. id отчета = " + report.getId());
        }

        try {
            // обработаем полученный файл отчета
            Oes oes = new Oes();
            oes.setOesFilePath(oesFilePath);
            oes.setReportId(report.getId());
            oes.setOtherFiles(otherFiles);
            oes.setAttorneyFiles(new ArrayList<>());

            // Source id 1 marks a package built from the database; the report's own route is used
            // as stored.
            int tpkgId = processingOneOesFromDisk(operId, oes, signers, report.getPcRoute(), 1);

            // после упаковки отчета меняем статус на PACKED
            // если статус отчета уже PACKED, то в DAO не заходим
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                reportRepository.save(report);
            }

            log.info("Упаковка ТА ЛК из БД. Конец.");
            return tpkgId;

        } catch (CreateTaLkNoSignOrEcryptException e) {
            // после упаковки отчета меняем статус на PACKED
            // если статус отчета уже PACKED, то в DAO не заходим
            if (report.getStatusReport().equals(StatusReport.FORMED.getCode())) {
                report.setStatusReport(StatusReport.PACKED.getCode());
                reportRepository.save(report);
            }
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Выполняет доупаковку архивов TA/LK.
     *
     * @param ids идентификаторы архивов для доупаковки
     * @return результат доупаковки
     */
    @Override
    public Result additionalPackaging(Integer[] ids) {
        if (ids == null) {
            return new Result(1, "Ошибка доупаковки: не передан список упаковок для доупаковки.");
        }

        // проверяем наличие утилиты командной строки
        if (!profileDBService.isCryptoCPSet())
            return new Result(1, "Ошибка доупаковки: Некорректный файл/путь к файлу утилиты командной строки.");

        // isNeedSign becomes true when any package is still in state 5 after its attempt, which
        // means signatures are still missing. The loop stops at the first package that throws,
        // leaving later ids untouched. Ids with no package are only logged.
        boolean isNeedSign = false;
        for (Integer id : ids) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(id);
            if (tpkgOut != null) {
                try {
                    additionalPackagingOnePackage(tpkgOut);
                } catch (CreateTaLkException e) {
                    return new Result(1, "Ошибка доупаковки: " + e.getMessage());
                }

                if (tpkgOut.getStateId().intValue() == 5) {
                    isNeedSign = true;
                }
            } else {
                log.error("Не найден ТА ЛК с идентификатором = " + id);
            }
        }

        // если упаковки требуют подписи
        if (isNeedSign) {
            String mes = "";
            // нет ни одного сертификата
            if (!profileDBService.isAnyPrivateCertFileSet()) {
                mes = "Нет данных ни по одному личному сертификату для подписи. ";
            }
            // неполный комплект ЭЦП
            if (ids.length > 1)
                mes = mes + "Выбранные ТА ЛК содержат не полный комплект требуемых ЭЦП.";
            else
                if (ids.length == 1)
                    mes = mes + "ТА ЛК содержит не полный комплект требуемых ЭЦП.";
            return new Result(0, mes);
        } else {
            // проверяем наличие публичного сертификата
            if (!profileDBService.isPublicCertFileSet())
                return new Result(0, "Некорректный файл/путь к файлу публичного сертификата.");
        }

        return new Result(0, "Доупаковка выполнена.");
    }

    /**
     * Доупаковка одного транспортного пакета: подписание (статус 5)
     * и/или шифрование (статус 6)
     *
     * @param tpkgOut транспортный пакет
     */
    private void additionalPackagingOnePackage(TpkgOut tpkgOut) throws CreateTaLkException {
        // Each package gets its own logged action, which is closed on every path through this
        // method, including both failures.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_REPACK_TA.id(),
                ShellAction.getExtName(), ShellAction.getVersion());
        if (tpkgOut.getStateId() == 5) {
            loggerAPIService.logEvent(operId, getClass().getName(), "Проверка статуса ТА:"
                    + tpkgOut.getFileName() + " требуется подписание.", EventStates.EXECUTED.Id());

            try {
                talkSignService.sign(operId, tpkgOut);
            } catch (CreateTaLkNoSignException e) {
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                log.error(e.getMessage(), e);
                throw new CreateTaLkException(e.getMessage());
            }

        }

        // The state is read again after signing, so when signing leaves the package in state 6 it
        // is encrypted in this same call.
        if (tpkgOut.getStateId() == 6) {
            loggerAPIService.logEvent(operId, getClass().getName(), "Проверка статуса ТА:"
                    + tpkgOut.getFileName() + " требуется шифрование.", EventStates.EXECUTED.Id());
            try {
                encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                loggerAPIService.logEvent(operId, getClass().getName(), "Шифрование ТА не выполненно: " + e.getMessage(),
                        EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Ошибка доупаковки ТА.", ActionStates.ACTION_ERROR.Id());
                throw new CreateTaLkException(e.getMessage());
            }

        }
        loggerAPIService.endAction(operId, "Процедура доупаковки завершена", ActionStates.EXECUTED.Id());
    }

    /**
     * Sorts the saved files into OES files, attorney files and other files, checks them, and packs
     * either all OES into one package (option 1) or each OES into its own package (option 2), with
     * source id 2. Every non-OES file, attorneys included, goes to otherFiles; attorneys are also
     * listed on their own. The temp directories of all input paths are removed at the end, whether
     * packaging succeeded or collected errors.
     */
    private Result createTaLkFromDisk(long operId, List<Path> paths, List<Boolean> attorneys, int[] signers,
                                      int packageOptionId) throws CreateTaLkException, CreateTaLkNoSignOrEcryptException {
        log.info("Begin: create TALK");
        List<Path> mainOesFiles = new ArrayList<Path>();
        List<Path> attorneyFiles = new ArrayList<Path>();
        List<Path> otherFiles = new ArrayList<Path>();
        List<Path> errFiles = new ArrayList<Path>();

        // attorneys is read by the same index as paths; a file without a flag is not an attorney. A
        // null element fails on unboxing.
        for (int i = 0; i < paths.size(); i++) {
            Path filePath = paths.get(i);
            log.info("обработка файла " + filePath);
            boolean isOes;
            try {
                // Any structure-check failure just means the file is not an OES, so it is treated
                // as an other file.
                isOes = TransportPackageUtils.isOesFile(filePath);
            } catch (CheckOesFileStructureException e) {
                isOes = false;
            }
            //проверяем является ли данный файл файлом ОЭС
            if (isOes) {
                //файл ОЭС не может одновременно быть файлом доверенности
                if (i < attorneys.size() && attorneys.get(i)) {
                    errFiles.add(filePath);
                }
                mainOesFiles.add(filePath);
            } else {
                otherFiles.add(filePath);
                if (i < attorneys.size() && attorneys.get(i)) {
                    attorneyFiles.add(filePath);
                }
            }
        }

        // A file flagged as an attorney that is also an OES stops the run. Example: a.xml and
        // b.xml, both flagged, give a message ending in a.xml, b.xml, because setLength cuts the
        // trailing comma and space.
        if (!errFiles.isEmpty()) {
            StringBuffer err = new StringBuffer(
                    "Процесс упаковки остановлен, так как данные файлы одновременно являются как основными файлами ОЭС так и файлами доверенностей ");
            errFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
            err.setLength(err.length() - 2);

            deleteTmpFiles(paths);
            return new Result(1, err.toString());
        }

        if (mainOesFiles != null && mainOesFiles.isEmpty()) {
            deleteTmpFiles(paths);
            return new Result(1,
                    "Процесс упаковки остановлен, так как ОЭС не найден. (Нет ни одного файла XML c подходящей структурой)");
        }

        // With exactly one OES the option is forced to 2, so option 1 below always has at least
        // two OES files.
        if (mainOesFiles != null && mainOesFiles.size() == 1) {
            log.info(
                    "упаковка ТАЛК: автоматическое переключение на режим синглформ - присутствует только 1 файл отчета");
            packageOptionId = 2;
        }

        StringBuilder errorMsgs = new StringBuilder();
        // вариант упаковки 1: несколько файлов ОЭС в одном пакете
        if (packageOptionId == 1) {
            // With several OES, option 1 refuses any non-OES file, attorneys included; each Oes
            // below is therefore built with empty attachment and attorney lists.
            if (mainOesFiles != null && mainOesFiles.size() > 1 && otherFiles != null && !otherFiles.isEmpty()) {
                log.error(
                        "Если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта.");
                return new Result(1,
                        "Процесс упаковки остановлен: если к файлу отчёта (ОЭС) приложены сопроводительные файлы, то в заархивированном пакете отчётности может быть только один файл отчёта. Переключитесь на режим упаковки в отдельные файлы.");
            }
            List<Oes> oesList = new ArrayList<>();
            // читаем информацию из ОЭС
            for (Path oesFile : mainOesFiles) {
                Oes oes = new Oes();
                oes.setOesFilePath(oesFile);
                oes.setAttorneyFiles(new ArrayList<>());
                oes.setOtherFiles(new ArrayList<>());
                oesList.add(oes);
                try {
                    OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    oes.setOesInfo(oesInfo);
                } catch (CantReadOesFileException e) {
                    throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
                }

            }
            try {
                // The package id is not needed here. A missing attachment or a bad organisation
                // code becomes error text, and disk uploads in this option get no route.
                processingListOesFromDiskMultiform(operId, oesList, signers, null, 2);
            } catch (CreateTaLkNoFileException | OesFileException e) {
                errorMsgs.append(e.getMessage());
            }
        } else if (packageOptionId == 2) {
            // Each OES becomes its own package and receives the full attachment and attorney
            // lists. So, with several OES, every other file must be a listed attachment or an
            // attorney of each one of them, or processingOneOesFromDisk reports extra files.
            // Example: a.xml lists x.pdf and b.xml lists y.pdf; packing a.xml leaves y.pdf over
            // and fails.
            CreateTaLkNoSignOrEcryptException createTaLkNoSignOrEcryptException = null;
            for (Path oesFile : mainOesFiles) {
                // чтение информации из оэс файла
                try {
                    OesInfo oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                    String pc_route = null;
                    // Only the route is chosen here: an OKUD equal to this fixed code gets this
                    // fixed route name, and every other OES gets null.
                    if (oesInfo.getOkud() != null && oesInfo.getOkud().equals("0409310")) {
                        pc_route = "Zadacha_113";
                    }
                    Oes oes = new Oes();
                    oes.setOesInfo(oesInfo);
                    oes.setOesFilePath(oesFile);
                    oes.setAttorneyFiles(attorneyFiles);
                    oes.setOtherFiles(otherFiles);
                    processingOneOesFromDisk(operId, oes, signers, pc_route, 2);
                } catch (CreateTaLkException e) {
                    log.error("", e);
                    errorMsgs.append("Результат обработки файла ").append(oesFile.getFileName()).append(": ")
                            .append(e.getMessage()).append("; ");
                } catch (CreateTaLkNoFileException | CantReadOesFileException | OesFileException e) {
                    errorMsgs.append(e.getMessage());
                } catch (CreateTaLkNoEncryptException | CreateTaLkNoSignException e) {
                    // запоминаем последнюю ошибку подписания/шифрования и выбрасываем её после обработки всех файлов
                    createTaLkNoSignOrEcryptException = e;
                } catch (Exception e) {
                    throw e;
                }
            }
            if (createTaLkNoSignOrEcryptException != null) {
                throw createTaLkNoSignOrEcryptException;
            }
            log.info("Конец: Создание ТА ЛК");
        } else {
            errorMsgs.append("Недопустимый вариант упаковки.");
        }

        // Each input path's parent, the upload temp directory, is emptied and removed. Paths
        // sharing a parent are skipped after the first removal by the exists check.
        try {
            for (Path path : paths) {
                if (path.toFile().getParentFile().exists()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }

        // Code 1 carries the joined error texts of every OES that failed.
        if (errorMsgs.length() == 0) {
            return new Result(0, "ТА ЛК успешно сформирован(ы).");
        } else {
            return new Result(1, errorMsgs.toString());
        }
    }

    /**
     * Packs several OES into one package stored under TA_LK/MULTIFORM/<ddMMyyyy_HHmmss_SSS> in the
     * storage path, with option id 1 and initial state 5. For each Oes, its listed attachments
     * must be among its other files, its other files must all be attachments or attorneys, and no
     * file may be both. The OES is copied into incoming_files under the file name from its OES
     * info, and attachments and attorneys under their own names. Files of different OES with the
     * same name make Files.copy fail, because no replace option is given, and the run stops with
     * CreateTaLkException.
     */
    public int processingListOesFromDiskMultiform(long operId, List<Oes> oesList, int[] allSigners, String pc_route, int srcId) throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {
        // создаем директорию для ТА ЛК
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss_SSS");
        LocalDateTime createTime = LocalDateTime.now();
        String createTimeStr = createTime.format(dtf);
        // The directory name has millisecond resolution, so calls within the same second get
        // separate directories.
        Path tkDirRelatedPath = Path.of("TA_LK", "MULTIFORM", createTimeStr);
        Path tkDirFullPath = Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // списки для хранения полных путей для созданных файлов
        List<Path> copyOesAllFilesPath = new ArrayList<>();

        List<Path> foundAllAttaches = new ArrayList<>();

        List<Path> attorneyAllFiles = new ArrayList<>();

        if (oesList == null || oesList.isEmpty())
            throw new CreateTaLkException("Не заданы файлы отчетов.");

        for (Oes oes: oesList) {
            // Файл oes-xml
            Path oesFile = oes.getOesFilePath();
            // Список всех файлов, кроме файла oes-xml
            List<Path> otherFiles = oes.getOtherFiles();
            // Список файлов доверенностей
            List<Path> attorneyFiles = oes.getAttorneyFiles();
            // Описание отчета
            OesInfo oesInfo = oes.getOesInfo();
            log.info(oesInfo.toString());

            List<Path> allOtherFiles = new ArrayList<>(otherFiles);
            // список файлов-вложений, которые нашли через OesAttachment
            List<Path> foundAttaches = new ArrayList<>();
            List<OesAttachment> missedAttaches = new ArrayList<>();
            // Attachments are matched by exact file name against this Oes's own other files, and a
            // match must also exist on disk.
            for (OesAttachment attachment: oesInfo.getAttachments()) {
                Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);
                if (foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                    allOtherFiles.remove(foundAttachFilePath);
                    foundAttaches.add(foundAttachFilePath);
                } else {
                    log.info("Не существует сопроводительный файл " + attachment.getFileName());
                    missedAttaches.add(attachment);
                }
            }
            // Every missing attachment of this OES is named in one message.
            // CreateTaLkNoFileException is its own type, so the callers turn it into error text
            // instead of aborting.
            if (!missedAttaches.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
                missedAttaches.forEach(path -> err.append(path.getFileName()).append(", "));
                err.setLength(err.length() - 2);
                err.append( " для ").append(oesFile.getFileName());
                throw new CreateTaLkNoFileException(err.toString());
            }

            // Проверка на совместное присутствие одного файла и как сопроводительного, и как доверенности
            List<Path> bothFiles = new ArrayList<>();
            // Attorney files are taken out of the leftover list before the extra-files check, so
            // an attorney is never reported as an extra file.
            for (Path attorneyFile: attorneyFiles) {
                allOtherFiles.remove(attorneyFile);
                if (foundAttaches.contains(attorneyFile))
                    bothFiles.add(attorneyFile);
            }
            if (!allOtherFiles.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
                allOtherFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            if (!bothFiles.isEmpty()) {
                StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами так и файлами доверенностей ");
                bothFiles.forEach(path -> err.append(path.getFileName().toString()).append(", "));
                err.setLength(err.length() - 2);
                throw new CreateTaLkException(err.toString());
            }

            // Копируем oes.xml-файл
            Path copyOesFilePath = resolveInside(incomingFilesDirFullPath, oesInfo.getFileName());
            try {
                Files.copy(oesFile, copyOesFilePath);
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
            }
            log.info("Файл отчета: {}", copyOesFilePath.getFileName().toString());
            copyOesAllFilesPath.add(copyOesFilePath);

            //Копируем сопроводительные файлы
            for (Path attachment: foundAttaches) {
                try {
                    Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.", e);
                }
            }
            log.info("Сопроводительные файлы: ");
            foundAttaches.forEach(s -> log.info(s.getFileName().toString()));
            foundAllAttaches.addAll(foundAttaches);

            //Копируем файлы доверенностей
            for (Path attorney: attorneyFiles) {
                try {
                    Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
                } catch (IOException e) {
                    throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.", e);
                }
            }
            log.info("Файлы доверенностей: ");
            attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));
            attorneyAllFiles.addAll(attorneyFiles);
        }

        // создаем файл описи list.xml
        Path listXmlPath;
        log.info("Создание файла описи list.xml");
        // list.xml is written to the system temp directory with a random UUID prefix, so parallel
        // runs do not share a file; inside the zip it always gets the fixed name list.xml.
        String tmpDir = System.getProperty("java.io.tmpdir");
        listXmlPath = Path.of(tmpDir, UUID.randomUUID().toString() + "_list.xml");
        // list.xml с oesList
        createListXmlMultiform(oesList, listXmlPath);

        // создаем внутренний архив
        Path innerArchiveTmp = createInnerArchive(oesList.get(0).getOesInfo(), copyOesAllFilesPath, foundAllAttaches, listXmlPath, attorneyAllFiles);
        // list.xml is needed only inside the archive and is removed right after it has been
        // zipped.
        FileUtils.deleteQuietly(listXmlPath.toFile());
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        // The plugin version stored on the package comes from the register entry with this fixed
        // id, or is a single space when the register has none.
        Plugin plugin = pluginsRegister.findById("325476");
        String pluginVersion;
        if (plugin != null)
            pluginVersion = plugin.getVersion();
        else
            pluginVersion = " ";

        // вносим данные в таблицы TPKG_OUT и TPKG_OUT_FILES
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // Inserted as option 1 with state 5. The stored file name is taken from innerArchiveTmp,
        // which has the same name as the moved archive.
        Integer tpkgOutId = insertDataToTpkgOut("325476", pluginVersion, oesList, tkDirRelatedPath.toString(), innerArchiveTmp.getFileName().toString(), createTime, 1, srcId, 5, pc_route);

        // The required roles are stored through talkSignService here, while the single-OES builder
        // uses the local saveInfoAboutAllRequiredSigners.
        talkSignService.saveInfoAboutAllRequiredSigners(Arrays.stream(allSigners).boxed().toArray(Integer[]::new), tpkgOutId);

        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        // Signing is delegated, and the state is read back afterwards: 6 means the package now
        // needs encryption. An encryption failure becomes CreateTaLkNoEncryptException, so callers
        // treat the package as built but unfinished.
        talkSignService.sign(operId, tpkgOut);

        if (tpkgOut.getStateId() == 6) {
            log.info("Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование.");

            try {
                encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца." + e.getMessage(), e);
            }
        }

        return tpkgOutId;

    }




    /**
     * Создаем ТА ЛК. В ТА-ЛК входят один oes и два списка файлов находящиеся на диске.
     *
     * @param operId - id опреатора, загружающего отчет
     * @param oes - отчет с информацией о файлах
     * @param allSigners - список требуемых ролей для подписи пакета
     * @param pc_route - коммутатор доставки пакета
     * @param srcId - источник доставки пакета
     * @return id записи о ТА ЛК в TPKG_OUT
     * @throws CreateTaLkException
     * @throws CreateTaLkNoFileException
     */
    public int processingOneOesFromDisk(long operId, Oes oes, int[] allSigners,
                                        String pc_route, int srcId)
            throws CreateTaLkException, CreateTaLkNoFileException, OesFileException, CreateTaLkNoSignException, CreateTaLkNoEncryptException {

        final Path oesFile = oes.getOesFilePath();
        final List<Path> attorneyFiles = oes.getAttorneyFiles();
        List<Path> otherFiles = oes.getOtherFiles();

        // OES info supplied by the caller is reused; otherwise it is read from the file and stored
        // on the Oes so that the later steps see it.
        OesInfo oesInfo;
        // читаем информацию об отчете, нам нужна будет дата отчета и имя файла
        if (oes.getOesInfo() == null) {
            try {
                oesInfo = TransportPackageUtils.readOesInfo(oesFile);
                oes.setOesInfo(oesInfo);
            } catch (CantReadOesFileException e) {
                throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
            }
        }
        else{
            oesInfo = oes.getOesInfo();
        }
        log.info(oesInfo.toString()); // печатаем информацию об отчете в лог

        final DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss");

        // получаем дату отчета
        final String dateReportStr = oesInfo.getReportDate().format(df);
        final LocalDateTime createTime = LocalDateTime.now();
        // Получаем дату и время создания ТАЛК
        final String createTimeStr = createTime.format(dtf);

        // путь к директории с файлами ТА_ЛК относительно корневого каталога
        final Path tkDirRelatedPath;
        // The directory is grouped by OKUD when one is present, otherwise by form code, and named
        // by report date and creation time to the second. Two packages of the same form and report
        // date made within one second therefore use the same directory.
        if (oesInfo.getOkud() != null && oesInfo.getOkud().length() > 0) {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getOkud(), dateReportStr + "_" + createTimeStr);
        } else {
            tkDirRelatedPath = Path.of("TA_LK", oesInfo.getKodForm(), dateReportStr + "_" + createTimeStr);
        }
        final Path taLkRoot = Path.of("TA_LK");
        final Path tkDirRelatedNormalized = tkDirRelatedPath.normalize();
        // Refuses an OKUD or form code that would move the directory out of TA_LK or onto TA_LK
        // itself. Example: an OKUD of ../x turns TA_LK/../x/<date>_<time> into x/<date>_<time>,
        // which no longer starts with TA_LK.
        if (!tkDirRelatedNormalized.startsWith(taLkRoot) || tkDirRelatedNormalized.equals(taLkRoot)) {
            throw new CreateTaLkException("Недопустимый путь к директории ТА ЛК " + tkDirRelatedPath);
        }
        // полный путь к директории с файлами ТАЛК
        final Path tkDirFullPath = Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString());

        // путь к директории с файлами, полученными от отправителя
        final Path incomingFilesDirFullPath = Path.of(tkDirFullPath.toString(), "incoming_files");
        // создаем директории
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }

        // путь для копируемого файла основного отчета
        final Path copyOesFilePath = resolveInside(incomingFilesDirFullPath, oesInfo.getFileName());

        try {
            Files.copy(oesFile, copyOesFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
        }

        // ищем в списке прилагаемых файлов приложения к обрабатываемому отчету

        // Сюда будем складировать все приложения. Потом останется в списке только то, что чужое
        List<Path> allOtherFiles = new ArrayList<>(otherFiles);

        // список найденных сопутствующих файлов
        List<Path> foundAttaches = new ArrayList<>();
        // список не найденных сопутствующих файлов
        List<OesAttachment> missedAttaches = new ArrayList<>();
        for (OesAttachment attachment: oesInfo.getAttachments()) {
            // Only this OES's other files are searched, by exact name, and a match must still
            // exist on disk.
            Path foundAttachFilePath = searchAttachFile(attachment.getFileName(), otherFiles);

            if (foundAttachFilePath != null && Files.exists(foundAttachFilePath)) {
                allOtherFiles.remove(foundAttachFilePath);
                foundAttaches.add(foundAttachFilePath);
            } else {
                log.info("Не существует сопроводительный файл " + attachment.getFileName());
                missedAttaches.add(attachment);
            }
        }
        if (!missedAttaches.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как отсутствуют ");
            missedAttaches.forEach(path -> {
                err.append(path.getFileName()).append(", ");
            });
            err.setLength(err.length() - 2); // remove last ", "
            err.append(" для ").append(oesFile.getFileName());
            throw new CreateTaLkNoFileException(err.toString());
        }
        // Проверяем, не являются ли присылаемые файлы одновременно как файлами доверенностей так и приложенными файлами:
        List<Path> bothFiles = new ArrayList<>();
        // Attorney files leave the leftover list here; an attorney that is also a found attachment
        // is collected for the error below.
        for (Path attorneyFile: attorneyFiles) {
            allOtherFiles.remove(attorneyFile);
            if (foundAttaches.contains(attorneyFile)) {
                bothFiles.add(attorneyFile);
            }
        }
        if (!allOtherFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как присутствуют лишние файлы ");
            allOtherFiles.forEach(path -> {
                err.append(path.getFileName().toString()).append(", ");
            });
            err.setLength(err.length() - 2); // remove last ", "
            throw new CreateTaLkException(err.toString());
        }
        if (!bothFiles.isEmpty()) {
            StringBuffer err = new StringBuffer("Процесс упаковки остановлен, так как данные файлы одновременно являются как сопроводительными файлами так и файлами доверенностей ");
            bothFiles.forEach(path -> {
                err.append(path.getFileName().toString()).append(", ");
            });
            err.setLength(err.length() - 2); // remove last ", "
            throw new CreateTaLkException(err.toString());
        }

        // копируем приложения
        for (Path attachment: foundAttaches) {
            try {
                // Attachments and attorneys are stored under their own file names, so two with the
                // same name make the second copy fail.
                Files.copy(attachment, Path.of(incomingFilesDirFullPath.toString(), attachment.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании сопроводительных файлов.",e);
            }
        }
        log.info("Сопроводительные файлы: ");
        foundAttaches.forEach(s -> log.info(s.getFileName().toString()));

        // копируем файлы доверенностей
        for (Path attorney: attorneyFiles) {
            try {
                Files.copy(attorney, Path.of(incomingFilesDirFullPath.toString(), attorney.getFileName().toString()));
            } catch (IOException e) {
                throw new CreateTaLkException("Ошибка при копировании файлов доверенностей.",e);
            }
        }
        log.info("Файлы доверенностей: ");
        attorneyFiles.forEach(s -> log.info(s.getFileName().toString()));

        // создаем файл со списком файлов пакета
        log.info("Создание файла описи list.xml");
        String tmpDir = System.getProperty("java.io.tmpdir");
        Path listXmlPath = Path.of(tmpDir, UUID.randomUUID() + "_list.xml");

        // createListXml only logs a write failure; a missing list.xml then makes the zip step fail
        // with CreateTaLkException.
        createListXml(oesInfo, listXmlPath, attorneyFiles);

        // создаем внутренний архив ТАЛК
        Path innerArchiveTmp = createInnerArchive(oesInfo, copyOesFilePath, foundAttaches, listXmlPath, attorneyFiles);
        FileUtils.deleteQuietly(listXmlPath.toFile());

        // перемещаем созданный архив в нужную нам директорию хранения
        Path innerArchive = Path.of(tkDirFullPath.toString(), innerArchiveTmp.getFileName().toString());
        try {
            Files.move(innerArchiveTmp, innerArchive, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла ТА ЛК " + innerArchiveTmp.getFileName(), e);
        }

        // добавляем данные о ТА ЛК в БД и делаем для нее подписи
        Plugin plugin = pluginsRegister.findById("325476");
        String pluginVersion;
        if(plugin!= null) {
            pluginVersion = plugin.getVersion();
        }
        else{
            pluginVersion = " ";
        }

        // добавляем информацию о ТА ЛК в БД
        log.info("добавление информации в таблицы TPKG_OUT и TPKG_OUT_FILES");
        // Option id 2 marks a single-OES package. srcId is 1 for database reports and 2 for disk
        // uploads, as passed by the callers in this class.
        Integer tpkgOutId = insertDataToTpkgOut(
                "325476",
                pluginVersion,
                oes,
                tkDirRelatedPath.toString(),
                innerArchive.getFileName().toString(),
                createTime, 2,
                srcId, 5, pc_route);

        // сохраняем список всех требуемых подписей
        saveInfoAboutAllRequiredSigners(allSigners, tpkgOutId);

        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgOutId);

        // пытаемся подписать пакет
        talkSignService.sign(operId, tpkgOut);
        // проверяем, нужно ли шифровать пакет
        if (tpkgOut.getStateId() == 6) {
            log.info( "Проверка статуса ТА:" + tpkgOut.getFileName() + " требуется шифрование." );
            try {
                encryptTALK(tpkgOut);
            } catch (EcnryptTALKException e) {
                log.error(e.getMessage());
                throw new CreateTaLkNoEncryptException("ТА ЛК сформирован не до конца."+ e.getMessage() , e);
            }
        }

        return tpkgOutId;
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей.
     * При создании используется временное название.
     *
     * @param oesFiles - имена файлов отчетов, которые будут добавлены в архив
     * @param attachments - имена файлов приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles) throws CreateTaLkException {
        // No name is passed, so the archive gets a random UUID name.
        return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, null);
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей. Название архива задается. Если параметру не передается
     * значение, то создается имя временного файла.
     *
     * @param oesFiles - имена файлов отчетов, которые будут добавлены в архив
     * @param attachments - имена файлов приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles,
                                    String fileNameIn) throws CreateTaLkException {
        // создаем внутренний архив
        log.info("Сборка внутреннего архива ТА ЛК без подписей. Начало.");
        // Entries are flat and named by file name only: list.xml first, then the OES files,
        // attachments and attorneys, with all sources kept. Two sources with the same file name
        // make ZipOutputStream throw a duplicate-entry ZipException, which is an IOException and
        // surfaces as CreateTaLkException.
        try {
            String fileName = UUID.randomUUID().toString()+".zip";
            if (fileNameIn != null && !fileNameIn.isEmpty()) {
                fileName = fileNameIn;
            }
            // A given name is still checked by resolveInside, so a name with separators or ..
            // cannot place the zip outside the temp directory.
            final Path innerZipFile = resolveInside(Path.of(System.getProperty("java.io.tmpdir")), fileName);
            try (ZipOutputStream innerZOS = new ZipOutputStream(new FileOutputStream(innerZipFile.toFile()))) {
                addFileToZip(innerZOS, listXml.toString(), "list.xml", false);
                for (Path oesFile: oesFiles) {
                    addFileToZip(innerZOS, oesFile.toString(), oesFile.getFileName().toString(), false);
                }
                for (Path attachment: attachments) {
                    addFileToZip(innerZOS, attachment.toString(), attachment.getFileName().toString(), false);
                }
                for (Path attorneyFile: attorneyFiles) {
                    addFileToZip(innerZOS, attorneyFile.toString(), attorneyFile.getFileName().toString(), false);
                }
            }
            log.info("Сборка внутреннего архива ТА ЛК без подписей. Конец.");

            return innerZipFile;
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при сборке ТА ЛК без подписей", e);
        }
    }

    /**
     * Создание имени ТА ЛК в соответствии с правилами.
     *
     * @param tkFormCode - код формы
     * @param kodOrg - рег. номер и номер филиала, если существует
     * @param tkDateTime - дата и время создания пакета
     * @return - имя файла ТА
     */
    private String createTAFileName(String tkFormCode, String kodOrg, LocalDateTime tkDateTime) {
        // Example: form code F1 and organisation code 1234/5 give
        // TA_F1_KO-1234-5_<yyyy-MM-dd'T'HH-mm-ss>; code 1234 without a slash gives
        // TA_F1_KO-1234_<...>. Only the first slash splits the code. The whole name passes through
        // MyFileUtils.translitRusToEng before .zip is appended.
        String tkDateTimeString = tkDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss"));
        String s;
        if (kodOrg.contains("/")) {
            String regn = kodOrg.substring(0, kodOrg.indexOf('/'));
            String filn = kodOrg.substring(kodOrg.indexOf('/') + 1);
            s = String.format("TA_%s_KO-%s-%s_%s", tkFormCode, regn, filn, tkDateTimeString);
        } else {
            s = String.format("TA_%s_KO-%s_%s", tkFormCode, kodOrg, tkDateTimeString);
        }
        s = MyFileUtils.translitRusToEng(s) + ".zip";
        return s;
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей.
     *
     * @param oesFile - файл отчета, который будет добавлен в архив
     * @param attachments - файлы приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(OesInfo oesInfo, Path oesFile, List<Path> attachments, Path listXml, List<Path> attorneyFiles) throws CreateTaLkException {
        // Wraps the single OES path in a list, so single-OES and multiform packages share one
        // archive builder.
        List<Path> oesFiles = new ArrayList<>();
        oesFiles.add(oesFile);
        return createInnerArchive(oesInfo, oesFiles, attachments, listXml, attorneyFiles);
    }

    /**
     * Создание внутреннего архива ТА ЛК без списка подписей.
     *
     * @param oesFiles - файлы отчетов, которые будут добавлены в архив
     * @param attachments - файлы приложений, которые будут добавлены в архив
     * @param listXml - xml с описью директории
     *
     * @throws CreateTaLkException - ошибка в процессе создания архива
     */
    private Path createInnerArchive(OesInfo oesInfo, List<Path> oesFiles, List<Path> attachments, Path listXml, List<Path> attorneyFiles) throws CreateTaLkException {
        // Without OES info the archive gets a random name. With it, more than one OES file uses
        // MULTIFORM as form code together with this info's organisation code, and one file uses
        // this info's form code. LocalDateTime.now() is read here, so the time in the name can
        // differ slightly from the package's stored creation time.
        if (oesInfo == null) {
            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles);
        } else {
            if (oesFiles == null) {
                throw new CreateTaLkException("Не заданы файлы отчетов");
            }
            if (oesFiles.size() > 1) {
                String taFileName = createTAFileName("MULTIFORM", oesInfo.getKodOrg(), LocalDateTime.now());
                return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, taFileName);
            }
            String taFileName = createTAFileName(oesInfo.getKodForm(), oesInfo.getKodOrg(), LocalDateTime.now());
            return createInnerArchive(oesFiles, attachments, listXml, attorneyFiles, taFileName);
        }
    }

    /**
     * Получение пути к файлу внутри заданной директории.
     *
     * @param baseDir - директория
     * @param name - имя файла
     * @return - путь к файлу внутри директории
     * @throws CreateTaLkException - имя файла указывает за пределы директории
     */
    private static Path resolveInside(Path baseDir, String name) throws CreateTaLkException {
        // Examples with base /s/in: a.xml gives /s/in/a.xml; ../a.xml normalizes to /s/a.xml and
        // is refused; a name of . resolves to the base itself and is refused. An absolute name
        // replaces the base on resolve and is accepted only if it lies under the base.
        final Path base = baseDir.normalize();
        final Path resolved = base.resolve(name).normalize();
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new CreateTaLkException("Недопустимое имя файла " + name);
        }
        return resolved;
    }


    /**
     * Создание подписей для файла по части пакета используя список участвующих подписантов и участвовавших
     * @param innerZipFile
     * @param foundSignRoleCerts - найденные этапы в маршруте части
     * @param countExistsSignFiles - количество файлов .sig
     * @throws SignTALKException
     */
    private void generateSigns(Path innerZipFile, List<SignRoleCertificate> foundSignRoleCerts,
                               List<SignerReplacement> signerReplacements, int countExistsSignFiles, TpkgOut tpkgOut) throws SignTALKException {
        // Creates one detached signature per role certificate, numbering the files after the
        // signatures already present. Example: with 2 existing signatures and two roles it writes
        // <zip>.3.sig and <zip>.4.sig. For each role the private certificate file is pulled from
        // the profile database, the zip is signed with the configured command-line utility and
        // timestamp settings, a machine-readable power of attorney is added when present, and the
        // role is marked signed on the package.
        File signFileTALK = innerZipFile.toFile();
        if (!signFileTALK.exists() || !signFileTALK.isFile())
            throw new SignTALKException("Невозможно сформировать подпись, отсутствует файла для подписания:" + innerZipFile);
        try {
            // количество имеющихся подписей для файла подписания в папке
            int currentSignCount = countExistsSignFiles;
            log.info("Количество имеющихся подписей: " + currentSignCount);
            // Подписание для каждой подписи по маршруту
            for (SignRoleCertificate foundSignRoleCert : foundSignRoleCerts) {
                Long privateCertFileId = foundSignRoleCert.getPrivateCertificate().getFileId();
                File certFile = profileDBService.pullFile(privateCertFileId);
                // проверка на наличие подписи по маске tpkg + cntSign
                currentSignCount++;
                log.info("номер очередной подписи: " + currentSignCount);
                Path pathTalkSignFile = Path.of(innerZipFile + "." + currentSignCount + ".sig");
                // An existing zero-length signature file is deleted and made again; a directory
                // with that name stops signing with SignTALKException.
                if (pathTalkSignFile.toFile().exists()) {
                    if (pathTalkSignFile.toFile().isFile() && (pathTalkSignFile.toFile().length() == 0)) {
                        log.warn("sign file already exist and its 0, deleting:{}", pathTalkSignFile);
                        Files.deleteIfExists(pathTalkSignFile);
                    }else if(pathTalkSignFile.toFile().isFile() && (pathTalkSignFile.toFile().length() == 0)) {
                        log.warn("sign file already exist and its {} length:{}", pathTalkSignFile.toFile().length(), pathTalkSignFile);
                        setSignIsSetParticipatedSigner(foundSignRoleCert, tpkgOut.getId());
                        continue;
                    }else if (pathTalkSignFile.toFile().isDirectory()) {
                        log.error("On sign file name already exist dir!");
                        throw new SignTALKException("Невозможно сформировать подпись, имя файла подписи совпадает с именем директории:" + pathTalkSignFile);
                    }
                }

                // Формирование подписи
                String cryptcpExePath = profileDBService.getCryptCP();
                CryptTimestampDto cryptTimestampDto = profileService.getCryptTimestampDto();

                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, certFile, cryptTimestampDto);
                cryptoCP.signFile(innerZipFile.toString(), pathTalkSignFile.toString(), true);
                // добавить машинно читаемую доверенность

                addMCHD(innerZipFile, tpkgOut, foundSignRoleCert);

               setSignIsSetParticipatedSigner(foundSignRoleCert, tpkgOut.getId());
            }
            log.info("Сборка ТА ЛК с подписями. Конец.");
        } catch (CryptoCPException | IOException e) {
           throw new SignTALKException(e);
        }
    }

    /**
     * Добавить мчд
     * @param innerZipFile
     * @param tpkgOut
     * @param foundSignRoleCert
     * @throws IOException
     */
    private void addMCHD(Path innerZipFile, TpkgOut tpkgOut, SignRoleCertificate foundSignRoleCert) throws IOException {
        // добавить машинно-читаемую доверенность
        MachineReadPoa machineReadPoa = foundSignRoleCert.getPrivateCertificate().getMachineReadPoa();
        // Acts only when the certificate's power of attorney has both its XML and its signature
        // file ids. The package's sign row for this role is updated to reference it, and both
        // files are then moved next to the inner zip under their stored names, replacing any
        // existing files. From there they go into the outer archive at encryption, which takes
        // every file in that directory.
        if (machineReadPoa != null && machineReadPoa.getXmlFileId() != null && machineReadPoa.getSigFileId() != null) {
            // извлечь мчд и ее подпись
            File mchdFile = profileDBService.pullFile(machineReadPoa.getXmlFileId());
            File mchdFileSig = profileDBService.pullFile(machineReadPoa.getSigFileId());
            // обновить таблицу исходящих подписей
            TpkgOutSign tpkgOutSign = tpkgOutSignRepo.findByTpkgOutIdAndSignTypeRole(tpkgOut.getId(), foundSignRoleCert.getSignTypeRole());
            tpkgOutSign.setMachineReadPoa(machineReadPoa);
            tpkgOutSignRepo.save(tpkgOutSign);
            // перенос мчд и ее подпись в одну папку с ТА ЛК
            Files.move(mchdFile.toPath(), Path.of(innerZipFile.getParent().toString(), machineReadPoa.getXmlFileName()), StandardCopyOption.REPLACE_EXISTING);
            Files.move(mchdFileSig.toPath(), Path.of(innerZipFile.getParent().toString(), machineReadPoa.getSigFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Перенос архива TA_TK_LK в архив матрешку и добавление к нему всех имеющихся подписей из папки пакета
     *
     * @param signedTALK
     */
    private static Path packArchAndSignsToMatrix(Path signedTALK) throws IOException, CreateTaLkException {
        // Zips every regular file of the package directory, whether inner archive, .sig file or
        // power-of-attorney file, into a new temp directory under the inner archive's own file
        // name; subdirectories such as incoming_files are left out. The source files are kept, so
        // the caller must remove what it no longer needs.
        if(signedTALK == null){
            throw new IllegalArgumentException("Не задан архив с отчетом (подписи рядом)");
        }
        Path dirTALK = signedTALK.getParent();

        // получаем данные для zip файла
        String fileName = signedTALK.getFileName().toString();

        if (!dirTALK.toFile().exists()) {
            throw new CreateTaLkException("Отсутствует или недоступна директория хранения ТАЛК: " + dirTALK);
        }
        // Создание временной папки куда переносятся все нужные файлы для создания архива ТАЛК
        Path tempZipDir = Files.createTempDirectory("TALK");

        Path newZip = Path.of(tempZipDir.toString(), fileName);
        try (ZipOutputStream newZOS = new ZipOutputStream(new FileOutputStream(newZip.toFile()) )) {
            for (File file : dirTALK.toFile().listFiles()) {
                if (!file.isDirectory()) { // we only zip files, not directories
                    addFileToZip(newZOS, file, false);
                }
            }
        }
        return newZip;
    }

    /**
     * Шифрование файла signedTALK сертификатом криптопро
     * @param signedTALK - путь к ТАЛК
     * @return cryptogramma
     */
    private Path encryptFileTALK(Path signedTALK) throws EcnryptTALKException {
        log.info("Шифрование файла ТА ЛК.");
        // The output is written next to the input as <name>.enc, that is, in the temp directory
        // made by packArchAndSignsToMatrix. The public certificate comes from the profile
        // database; a ProfileException and a null certificate both end in EcnryptTALKException.
        File encryptedFile = new File(signedTALK.toString() + ".enc");
        // Загрузка публичного сертификата из БД
        File publicCertificate;
        try {
            publicCertificate = profileDBService.getPublicCertificate();
        } catch (ProfileException e) {
            throw new EcnryptTALKException(e);
        }
        if (publicCertificate!=null){
            try {
                String cryptcpExePath = profileDBService.getCryptCP();
                CryptTimestampDto cryptTimestampDto = profileService.getCryptTimestampDto();

                CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, publicCertificate, cryptTimestampDto);
                cryptoCP.encryptFile(signedTALK.toString(), encryptedFile.getAbsolutePath());
            } catch (CryptoCPException e) {
                throw new EcnryptTALKException(e);
            }
            return encryptedFile.toPath();
        }else {
            log.info("Не найден публичный сертификат КриптоПро.");
            throw new EcnryptTALKException("Не найден публичный сертификат КриптоПро.");
        }
    }

    /**
     * Шифрование ТА ЛК
     */
    @Override
    public void encryptTALK(TpkgOut tpkgOut) throws EcnryptTALKException, CreateTaLkException {
        log.info("Шифрование ТА ЛК. начало.");
        // Accepts only packages in state 6. Order: build the outer archive in temp, encrypt it,
        // move <name>.enc into the package directory, set state 1 with the .enc file as the
        // package file, then move the outer archive into the package directory and remove the temp
        // directory and every .sig file there. Failures in that last cleanup are only logged,
        // while an IOException in the earlier steps becomes EcnryptTALKException.
        if(tpkgOut == null){
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не задан");
        }
        if (tpkgOut.getStateId() != 6) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно: ТАЛК не требует шифрования");
        }
        // Шифрование ТАЛК
        try {
            // полное имя директори пакета
            Path taLkDirFullPath = Path.of(profileService.getStoragePath().toString(), tpkgOut.getDirName());
            // Полное имя ТА ЛК (архив)
            Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());

            // архив-матрешка с ТА ЛК и всеми файлами из папки пакета (подписи, мчд)
            Path archiveWithSigns = packArchAndSignsToMatrix(innerZipFile);

            // шифрование
            Path encryptedTALK = encryptFileTALK(archiveWithSigns);

            // перенос зашифрованного ТАЛК в папку пакета
            Path encryptedTALKinStore = Path.of(taLkDirFullPath.toString(), encryptedTALK.getFileName().toString());
            Files.move(encryptedTALK, encryptedTALKinStore, StandardCopyOption.REPLACE_EXISTING);// overwrite if exists
            // всё успешно сохранить статус части в базу
            tpkgOut.setStateId(1);
            tpkgOut.setFileName(encryptedTALKinStore.getFileName().toString());
            tpkgOutRepo.update(tpkgOut);

            // перенос в папку с пакетом архива
            Path archiveWithSignsinStore = Path.of(taLkDirFullPath.toString(), archiveWithSigns.getFileName().toString());
            // archiveWithSigns has the inner archive's file name, so this move replaces the inner
            // archive with the outer archive that holds it and its signatures.
            Files.move(archiveWithSigns, archiveWithSignsinStore, StandardCopyOption.REPLACE_EXISTING);// overwrite if exists

            //очистка после шифрования
            try {
                // удаление директории в которой хранились файлы для шифрования
                MyFileUtils.deleteDirWithFiles(archiveWithSigns.getParent().toFile());

                // удалить .sig в каталоге ТАЛК
                MyFileUtils.deleteByExt(taLkDirFullPath.toFile(), ".sig");
            }catch (IOException e){
                log.warn("Шифрование ТАЛК, очистка:" + e.getMessage());
            }
            log.info("Шифрование ТА ЛК. конец.");
        } catch (IOException e) {
            throw new EcnryptTALKException("Шифрование ТА ЛК не выполненно. " + e.getMessage(), e);
        }
    }

    /**
     * The two-argument form deletes the source after adding it; the other forms leave that choice
     * to the caller.
     */
    private static void addFileToZip(ZipOutputStream zip, File file) throws IOException {
        addFileToZip(zip, file.getPath(), file.getName(), true);
    }

    /**
     * @param zip пакет архива
     * @param file файл
     * @param isDelete флаг удаления файла после добавления в архив
     */
    private static void addFileToZip(ZipOutputStream zip, File file, boolean isDelete) throws IOException {
        addFileToZip(zip, file.getPath(), file.getName(), isDelete);
    }

    /**
     * добавить файл(fullFileName) в архив zip и переименновать к аналогу archiveName
     * @param zip - архив
     * @param fullFileName - полное имя файла
     * @param archiveName - имя файла в архиве
     * @param delete - если True то Удалить файл из исходного пути
     */
    private static void addFileToZip(ZipOutputStream zip, String fullFileName, String archiveName, Boolean delete) throws IOException {
        // The whole file is read into memory for a single write, so its size is bounded by the
        // heap. The entry is closed before the optional delete, and the delete's result is
        // ignored.
        zip.putNextEntry(new ZipEntry(archiveName));
        try(FileInputStream fis = new FileInputStream(fullFileName)){
            zip.write(fis.readAllBytes());
        }
        zip.closeEntry();
        if(delete) new File(fullFileName).delete();
    }

    /**
     * Отметить подписанта как участвовавшего в подписании
     * @param participatedSigner - Найденый по маршруту участвовавший в подписи
     * @param tpkgOutId
     */
    private void setSignIsSetParticipatedSigner(SignRoleCertificate participatedSigner, Integer tpkgOutId){
        // Looks up the sign row for this package and the certificate's role and sets isSigned to
        // 1, skipping the save when it is already 1.
        log.info("Сохранение информации о подписанте {} которые уже участвовали в подписании ТА ЛК: {}", participatedSigner.getId(), tpkgOutId);
         SignTypeRole signTypeRole = participatedSigner.getSignTypeRole();
         TpkgOutSign tos = tpkgOutSignRepo.findByTpkgOutIdAndSignTypeRole(tpkgOutId, signTypeRole);
         if (tos.getIsSigned() != 1) {
             tos.setIsSigned(1);
             tpkgOutSignRepo.save(tos);
         }
    }

    /**
     * Формирование списка подписантов требуемых для текущей части отправляемого пакета
     * @param signers
     * @param tpkgOutId
     */
    private void saveInfoAboutAllRequiredSigners(int[] signers, Integer tpkgOutId) {
        // A role id unknown to signTypeRoleRepo is saved with a null role.
        log.info("Сохранение информации о всех необходимых подписантах для данного ТА ЛК.");
        for (int signer : signers) {
            TpkgOutSign tpSign = new TpkgOutSign();
            tpSign.setTpkgOutId(tpkgOutId);
            SignTypeRole signTypeRole = signTypeRoleRepo.findById(signer).orElse(null);
            tpSign.setSignTypeRole(signTypeRole);
            tpkgOutSignRepo.save(tpSign);
        }
    }

    /**
     * Вставка записи пакета Out
     *
     * @param pluginId
     * @param pluginVersion
     * @param oes
     * @param tkDirRelatedPath
     * @param ieFileName
     * @param createTime
     * @param optionId
     * @param reportSourceId
     * @param state
     * @return TpkgOutId
     */
    private Integer insertDataToTpkgOut(String pluginId, String pluginVersion, Oes oes, String tkDirRelatedPath, String ieFileName,
                                        LocalDateTime createTime, int optionId, int reportSourceId, int state, String pc_route) throws OesFileException, CreateTaLkException {
        // Wraps the Oes in a list, so single-OES and multiform packages share one insert routine.
        List<Oes> oesList = new ArrayList<>();
        oesList.add(oes);
        return this.insertDataToTpkgOut(pluginId, pluginVersion, oesList, tkDirRelatedPath, ieFileName, createTime, optionId, reportSourceId, state, pc_route);
    }

    private Integer insertDataToTpkgOut(String pluginId, String pluginVersion, List<Oes> oesList, String tkDirRelatedPath, String ieFileName,
                                        LocalDateTime createTime, int optionId, int reportSourceId, int state, String pc_route) throws OesFileException, CreateTaLkException {
        // taskId, typeId 2 and partCnt 1 are the same for every package made here, guidPkg is a
        // single space, and the route fills both route columns. guidTpkg is a fresh UUID, which
        // uploadTaToSignInOtherMachine later uses to recognise the package when it comes back.
        TpkgOut tpkgOut = TpkgOut.builder()
                .pluginId(pluginId)
                .pluginVer(pluginVersion)
                .dirName(tkDirRelatedPath)
                .fileName(ieFileName)
                .dateCreate(createTime)
                .stateId(state)
                .taskId(2)
                .typeId(2)
                .optId(optionId)
                .srcId(reportSourceId)
                .partCnt(1)
                .guidPkg(" ")
                .pcRoute(pc_route)
                .pcRouteAuto(pc_route)
                .guidTpkg(UUID.randomUUID().toString())
                .build();

        Integer tpkgOutId;
        try {
            tpkgOutId = tpkgOutRepo.insert(tpkgOut);
        } catch (TpkgOutInsertException e) {
            throw new CreateTaLkException("Ошибка добавление упаковки в СУБД.", e);
        }

        // разбор кода КО на рег.номер и номер филиала (через "/")
        String regn, filn;
        for (Oes oes : oesList) {
            OesInfo oesInfo = oes.getOesInfo();
            String kodOrg= oesInfo.getKodOrg();
            if(kodOrg.contains("/")){
                regn=kodOrg.substring(0, kodOrg.indexOf('/'));
                filn=kodOrg.substring(kodOrg.indexOf('/')+1);
            }else {
                regn=kodOrg;
                filn=null;
            }

            // проверка значений на соответствие длине
            if(regn!=null && regn.length()>5){
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:"+kodOrg);
            }
            if(filn!=null && filn.length()>5){
                tpkgOutRepo.deleteById(tpkgOutId);
                throw new OesFileException("Ошибка значения рег.номера КО:"+kodOrg);
            }

            // One row per OES with repType 1, followed by one row per listed attachment that holds
            // only its name, state and dates, all tied to the new package id.
            TpkgOutFile tpkgOutFile = TpkgOutFile.builder()
                    .tpkgId(tpkgOutId)
                    .stateId(1)
                    .repType("1")
                    .fileName(oesInfo.getFileName())
                    .guid(oesInfo.getOesGuid())
                    .okud(oesInfo.getOkud())
                    .formCode(oesInfo.getKodForm())
                    .regn(regn)
                    .filn(filn)
                    .dateReport(oesInfo.getReportDate())
                    .dateCreate(oesInfo.getDateTimeCreate())
                    .reportId(oes.getReportId())
                    .build();

            tpkgOutFileRepo.insert(tpkgOutFile);

            //создание приложения
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
                TpkgOutFile tpkgOutAttachFile = TpkgOutFile.builder()
                        .tpkgId(tpkgOutId)
                        .fileName(oesAttachment.getFileName())
                        .stateId(1)
                        .dateReport(oesInfo.getReportDate())
                        .dateCreate(oesInfo.getDateTimeCreate())
                        .build();
                tpkgOutFileRepo.insert(tpkgOutAttachFile);
            }
        }

        return tpkgOutId;
    }

    /**
     * Reads the OES info, creates TA_LK/<form code>/<report date>_<time>/incoming_files in
     * storage, copies the OES there under the name from its info, and returns the relative package
     * directory.
     */
    private String saveFilesToIncommingDir(Path oesFile, LocalDateTime createTime) throws CreateTaLkException {
        // обработка исключений при сохранении папок, копировании и извлечении.
        OesInfo oesInfo;
        try {
            oesInfo = TransportPackageUtils.readOesInfo(oesFile);
        } catch (CantReadOesFileException e) {
            throw new CreateTaLkException("Ошибка при чтении файла отчета.", e);
        }
        log.info(oesInfo.toString());
        DateTimeFormatter df = DateTimeFormatter.ofPattern("ddMMyyyy");
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("ddMMyyyy_HHmmss");
        String dateReport = oesInfo.getReportDate().format(df);
        String createTimeStr = createTime.format(dtf);
        Path tkDirRelatedPath = Path.of("TA_LK", oesInfo.getKodForm(), dateReport + "_" + createTimeStr);
        Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString());
        Path incomingFilesDirFullPath = Path.of(profileService.getStoragePath().toString(), tkDirRelatedPath.toString(), "incoming_files");
        try {
            Files.createDirectories(incomingFilesDirFullPath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при создании директорий.", e);
        }
        // Создаем копию файла
        Path copyFilePath = Path.of(incomingFilesDirFullPath.toString(), oesInfo.getFileName());
        try {
            Files.copy(oesFile, copyFilePath);
        } catch (IOException e) {
            throw new CreateTaLkException("Ошибка при копировании файла отчета " + oesFile, e);
        }
        return tkDirRelatedPath.toString();
    }

    /**
     * Removes the parent directory of every path. Paths from one upload share a parent, so after
     * the first removal the exists check skips the rest. The first IOException ends the loop and
     * is only logged.
     */
    private void deleteTmpFiles(List<Path> paths) {
        try {
            for (Path path : paths) {
                if (path.toFile().getParentFile().exists() && path.toFile().getParentFile().isDirectory()) {
                    FileUtils.cleanDirectory(path.toFile().getParentFile());
                    FileUtils.deleteDirectory(path.toFile().getParentFile());
                }
            }
        } catch (IOException e) {
            log.error("Ошибка при удалении файлов из временной директории", e);
        }
    }

    /**
     * Role ids that signTypeRoleRepo does not know are left out of the message, and each known
     * role name is followed by a comma and a space.
     */
    private Result certificatesNotFoundResponse(List<Integer> notFound) {
        StringBuilder msg = new StringBuilder();
        msg.append("Не найдены личные сертификаты для следущих ролей подписантов: ");
        notFound.forEach(n -> {
            Optional<SignTypeRole> r = signTypeRoleRepo.findById(n);
            if (r.isPresent()) {
                msg.append(r.get().getName());
                msg.append(", ");
            }
        });
        return new Result(1, msg.toString());
    }


    /**
     * Null-safe; the OES type is compared with the fixed string ignoring case.
     */
    private boolean isOko(OesInfo oesInfo) {
        return oesInfo != null && oesInfo.getOesType() != null && oesInfo.getOesType().equalsIgnoreCase("Отчетность КО");
    }

    /**
     * Streams the whole XML and returns the href of a schemaRef element when an element named xbrl
     * has been seen and that href begins with the fixed prefix; otherwise it returns null. Names
     * are compared without their namespace prefix, so xbrli:xbrl counts, and if several schemaRef
     * elements exist the last one decides. DTD support and external entities are switched off on
     * the factory, so the parser loads nothing the document refers to.
     */
    private String isPped(Path filePath) throws CantReadOesFileException {
        log.info("Считывание атрибутов отчета " + filePath.toAbsolutePath().toString());
        // файл с отчетом (xml)
        String fileName = filePath.getFileName().toString();
        // начальный тэг <xbrl> или <xbrli:xbrl>
        boolean startTagIsXbrli = false;
        // атрибут xlink:href начинается с http://www.ixravik.ru/xbrl/iss
        boolean secondTagIsLink = false;
        String xlinkValue = null;
        try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(fileName, fis);
            // Each event is tested for xbrl before advancing and for schemaRef after advancing, so
            // the root element is seen on the second pass.
            while (xmlReader.hasNext()) {
                if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("xbrl")) {
                    startTagIsXbrli = true;
                }
                // второй тэг - вложенный schemaRef
                xmlReader.next();
                if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("schemaRef")) {
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                        String attrValue = xmlReader.getAttributeValue(i);
                        if (xmlReader.getAttributeLocalName(i).equals("href")) {
                            secondTagIsLink = attrValue.startsWith("http://www.ixravik.ru/xbrl/iss");
                            xlinkValue = attrValue;
                        }
                    }
                }
            }
            xmlReader.close();
        } catch (IOException | XMLStreamException ex) {
            throw new CantReadOesFileException("Файл не найден или ошибка при чтении.", ex);
        }
        if (startTagIsXbrli && secondTagIsLink) {
            return xlinkValue;
        }
        return null;


    }

    /**
     * Builds the inventory as a string: DocType 1 for the OES with its GUID, 2 for each attachment
     * with its extension and GUID, and 3 for each attorney with a new random GUID on every call.
     * FileName holds the base name without extension, and GUIDs are wrapped in braces. Write
     * errors are only logged.
     */
    private void createListXml(OesInfo oesInfo, Path listXmlPath, List<Path> attorneyFiles) {
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);
        String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                "1", "xml", oesInfo.getOesGuid(), FileNameUtils.getBaseName(oesInfo.getFileName()));
        stb.append(oesFileInfo);
        for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
            String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "2", oesAttachment.getExtension(), oesAttachment.getGuid(), FileNameUtils.getBaseName(oesAttachment.getFileName()));
            stb.append(fileInfo);
        }
        for (Path attorneyFile : attorneyFiles) {
            String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID().toString(), FileNameUtils.getBaseName(attorneyFile.getFileName().toString()));
            stb.append(attorneyFileInfo);
        }
        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath, stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
        }

    }


    /**
     * Same entries as createListXml, repeated for every Oes in list order inside one
     * InventoryList, so one list.xml describes all the OES of a multiform package.
     */
    private void createListXmlMultiform(List<Oes> oesList, Path listXmlPath) {
        String beginTag = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<lst:InventoryList xsi:schemaLocation=\"urn:cbr-ru:list list.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:lst=\"urn:cbr-ru:list\">";
        StringBuilder stb = new StringBuilder(beginTag);
        for (Oes oesFiles: oesList) {
            OesInfo oesInfo = oesFiles.getOesInfo();
            List<Path> attorneyFiles = oesFiles.getAttorneyFiles();

            String oesFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                    "1", "xml", oesInfo.getOesGuid(), FileNameUtils.getBaseName(oesInfo.getFileName()));
            stb.append(oesFileInfo);
            for (OesAttachment oesAttachment : oesInfo.getAttachments()) {
                String fileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "2", oesAttachment.getExtension(), oesAttachment.getGuid(), FileNameUtils.getBaseName(oesAttachment.getFileName()));
                stb.append(fileInfo);
            }
            for (Path attorneyFile : attorneyFiles) {
                String attorneyFileInfo = String.format("<lst:FileInfo DocType=\"%s\" FileType=\"%s\" GuidName=\"{%s}\" FileName=\"%s\" />",
                        "3", FileNameUtils.getExtension(attorneyFile.toString()), UUID.randomUUID().toString(), FileNameUtils.getBaseName(attorneyFile.getFileName().toString()));
                stb.append(attorneyFileInfo);
            }

        }
        stb.append("</lst:InventoryList>");
        try {
            Files.writeString(listXmlPath, stb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Ошибка при создании файла описи list.xml.", e);
        }

    }


    /**
     * Compares file names exactly and case-sensitively; when several paths share the name the last
     * one wins, and null means no match.
     */
    private Path searchAttachFile(String attachFileName, List<Path> otherFiles) {
        Path foundFilePath = null;
        for (Path otherFile : otherFiles) {
            if (otherFile.getFileName().toString().equals(attachFileName)) {
                foundFilePath = otherFile;
            }
        }
        return foundFilePath;
    }


    /**
     * Chooses the export by package type. If every package is of type TE the request goes to
     * transportPackageOutService; if every one is of type LK each package is zipped here with a
     * description.xml; a mixed list is refused with 404. An empty or null list is refused before
     * any lookup.
     */
    @Override
    public ResponseEntity<Object> downloadTaToSignInOtherMachine(List<Integer> tpkgIds) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA_DELTA.id(), ShellAction.getExtName(), ShellAction.getVersion());
        if (tpkgIds == null || tpkgIds.isEmpty()) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Нет пакетов для выгрузки", EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Нет пакетов для выгрузки", ActionStates.ACTION_ERROR.Id());
            return ResponseEntity.notFound().build();
        }
        boolean isAllTk = true;
        for (int i = 0; i < tpkgIds.size(); i++) {
            TpkgOut t = tpkgOutRepo.findById(tpkgIds.get(i));
            if (!t.getTypeId().equals(TpkgOutTypeEnum.TE.getId()))
                isAllTk = false;
        }
        if (isAllTk) return transportPackageOutService.downloadOutPackage(tpkgIds);
        boolean isAllTaLk = true;
        // This second pass runs only when the first one found a package that is not of type TE,
        // and it looks every id up again.
        for (int i = 0; i < tpkgIds.size(); i++) {
            TpkgOut t = tpkgOutRepo.findById(tpkgIds.get(i));
            if (!t.getTypeId().equals(TpkgOutTypeEnum.LK.getId()))
                isAllTaLk = false;
        }
        if (!isAllTaLk) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Выгрузка разнотипных пакетов не предусмотрена.", EventStates.WARNING.Id());
            loggerAPIService.endAction(operId, "Выгрузка разнотипных пакетов не предусмотрена.", ActionStates.WARNING.Id());
            return ResponseEntity.notFound().build();
        }
        return downloadMultipleTA(tpkgIds, operId);
    }

    /**
     * A single package is returned as its own zip under the caller's action. Several packages each
     * get a new logged action; failures are collected by file name and skipped, and the remaining
     * zips go into one combined response. The caller's action is then closed as executed, naming
     * any packages that failed.
     */
    private ResponseEntity<Object> downloadMultipleTA(List<Integer> tpkgIds, long operId) {
        if (tpkgIds.isEmpty()) return ResponseEntity.notFound().build();
        if (tpkgIds.size() == 1) {
            Path zipPath;
            try {
                TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgIds.get(0));
                zipPath = downloadOneTA(tpkgOut, operId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return ResponseEntity.notFound().build();
            }
            return MyFileUtils.getFileResponseEntity(zipPath, MediaType.APPLICATION_OCTET_STREAM);
        }
        List<Path> allZips = new ArrayList<>();
        List<String> errorFiles = new ArrayList<>();
        for (Integer tpkgId: tpkgIds) {
            TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
            Path zip;
            try {
                zip = downloadOneTA(tpkgOut, loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA_DELTA.id(), ShellAction.getExtName(), ShellAction.getVersion()));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                errorFiles.add(tpkgOut.getFileName());
                continue;
            }
            allZips.add(zip);
        }
        ResponseEntity<Object> responseEntity = MyFileUtils.getMultiFiles(allZips);
        if (errorFiles.isEmpty()) {
            loggerAPIService.endAction(operId, "Выгрузка исходящих упаковок выполнена успешно.", ActionStates.EXECUTED.Id());
        } else {
            loggerAPIService.endAction(operId, "Следующие упаковки не были выгружены " + errorFiles.toString(), ActionStates.EXECUTED.Id());
        }
        return responseEntity;
    }

  /**
   * Копирует директорию TA во временную папку, добавляет файл описания
   * description.xml и упаковывает всё в zip архив для подписания.
   *
   * @param tpkg TA, ЛК
   * @param operId идентификатор операции в журнале
   * @return путь к сформированному архиву
   */
  private Path downloadOneTA(TpkgOut tpkg, long operId) throws Exception{
    Path dirPath =
        Path.of(profileService.getStoragePath().toString(),
            tpkg.getDirName());

    // The whole package directory, incoming_files included, is copied, so description.xml can be
    // added without touching storage.
    Path tmpDir = Files.createTempDirectory ("TA_DIR_");
    try {
      FileUtils.copyDirectory(dirPath.toFile(), tmpDir.toFile());
    } catch (IOException e){
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Ошибка подготовки файла для подписания", EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка подготовки файла для подписания",
          ActionStates.ACTION_ERROR.Id());
      log.error("Error while copy dir OES:", e);
      throw new Exception("Ошибка подготовки файла для подписания", e);
    }

    createDescriptionFile(tpkg, tmpDir);
    loggerAPIService.logEvent(operId, this.getClass().getName(),
        "Формирование xml-файла с описанием", EventStates.EXECUTED.Id());
    // The zip sits in its own temp directory under the package's stored file name; only the copied
    // directory is removed in the finally block, and the zip stays for the response.
    Path dirForZip = Files.createTempDirectory("TA_");
    Path zipPath = Path.of(dirForZip.toString(), tpkg.getFileName());

    log.info("путь к выгружаемому архиву "+ zipPath);

    try {
      MyFileUtils.compress(tmpDir.toString(), zipPath.toString());
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Формирование архива с файлом описания и файлами ТА", EventStates.EXECUTED.Id());
    } catch (IOException e){
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Формирование архива с файлом описания и файлами ТА", EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка подготовки файла для подписания",
          ActionStates.ACTION_ERROR.Id());
      log.error("Error while compress files OES:", e);
      throw new Exception("Ошибка подготовки файла для подписания", e);
    } finally {
      // очищаем временную директорию
      try {
        FileUtils.deleteDirectory(tmpDir.toFile());
      } catch (IOException e){
        log.warn("Error while delete tmp dir:", e);
        loggerAPIService.logEvent(operId, this.getClass().getName(),
            "Не очищена временная директория", EventStates.WARNING.Id());
      }
    }
    loggerAPIService.endAction(operId, "Выгружен файл для подписания: " +
            zipPath.getFileName().toString(),
        ActionStates.EXECUTED.Id());
    return zipPath;
  }

  @Override
  public ResponseEntity<Object> downloadTaToSignInnerArchive(Integer tpkgId) {
    long operId = loggerAPIService.
        beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_TA.id(),
            ShellAction.getExtName(),
            ShellAction.getVersion());

    // Returns the stored package file as it is, with no description.xml. The file name from the
    // database must resolve to a file inside the package directory; a name such as ../x gives 404.
    TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);

    Path zipPath = Path.of(profileService.getStoragePath().toString(),
        tpkgOut.getDirName(),
        tpkgOut.getFileName());
    Path pkgDir = Path.of(profileService.getStoragePath().toString(),
        tpkgOut.getDirName()).toAbsolutePath().normalize();
    Path zipPathAbs = zipPath.toAbsolutePath().normalize();
    if (!zipPathAbs.startsWith(pkgDir) || zipPathAbs.equals(pkgDir)) {
      loggerAPIService.endAction(operId, "Недопустимое имя файла ТА: " + tpkgOut.getFileName(),
          ActionStates.ACTION_ERROR.Id());
      return ResponseEntity.notFound().build();
    }

    loggerAPIService.endAction(operId, "Выгружен файл для подписания: " +
            zipPath.getFileName().toString(),
        ActionStates.EXECUTED.Id());
    return MyFileUtils.getFileResponseEntity(zipPath, MediaType.APPLICATION_OCTET_STREAM);
  }

  /**
   * Загружает архив с подписанными файлами: распаковывает его во временную папку,
   * читает файл описания description.xml, сохраняет или обновляет упаковку и подписантов
   * и переносит файлы в папку хранения ТА.
   *
   * @param multipartFile файл ZIP UCC
   * @return результат загрузки
   */
  @Override
  @Transactional
  public Result uploadTaToSignInOtherMachine(MultipartFile multipartFile) {
    long operId = loggerAPIService.
        beginAction(ShellAction.SHL_UPLOAD_TO_SIGN_TA.id(),
            ShellAction.getExtName(),
            ShellAction.getVersion());

    // Each upload is unpacked into its own random directory under the system temp directory.
    Path tmpDir = Path.of (System.getProperty("java.io.tmpdir"),
        UUID.randomUUID().toString());
    // распаковываем multipart в tmp, чтобы посмотреть какой TaLkDescription
    try {
      MyFileUtils.decompressFromMultipartFileSameEnc(multipartFile, tmpDir.toString());
    } catch (IOException e){
      log.error(e.getMessage(), e);
      loggerAPIService.endAction(operId, "Ошибка распаковки архива",
          ActionStates.ACTION_ERROR.Id());
      return new Result(1, "Ошибка распаковки архива: " + e.getMessage());
    }

    // The archive must hold one top-level entry, the package directory. The first entry from
    // listFiles is taken, which gives no ordering guarantee, and description.xml is read from it.
    Path dirTa = tmpDir.toFile().listFiles()[0].toPath();
    loggerAPIService.logEvent(operId, this.getClass().getName(),
        "Архив распакован во временную папку", EventStates.EXECUTED.Id());

    Path description = Path.of(dirTa.toString(), "description.xml");
    JAXBContext context;
    TaLkDescription taLkDescription;
    try {
      context = JAXBContext.newInstance(TaLkDescription.class);
      Unmarshaller unmarshaller = context.createUnmarshaller();
      taLkDescription = (TaLkDescription) unmarshaller.unmarshal(description.toFile());
      log.info("данные из description.xml");
      log.info(taLkDescription.toString());
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Прочитан дискриптор", EventStates.EXECUTED.Id());
      // Only the fields copied by convertDescrToTpkgOut come over, and the id stays null so insert
      // assigns a new one.
      TpkgOut tpkgOut = convertDescrToTpkgOut(taLkDescription.getTpkgOut());
      Path storageDir = Path.of(profileService.getStoragePath().toString())
          .toAbsolutePath().normalize();
      Path dirTo = Path.of(profileService.getStoragePath().toString(),
          tpkgOut.getDirName());
      Path dirToAbs = dirTo.toAbsolutePath().normalize();
      // The directory named in the descriptor must lie inside the storage path and must not be the
      // storage path itself. A violation is raised as JAXBException and is therefore reported as a
      // descriptor read error.
      if (!dirToAbs.startsWith(storageDir) || dirToAbs.equals(storageDir)) {
        throw new JAXBException("Недопустимое имя папки ТА в дискрипторе: "
            + tpkgOut.getDirName());
      }
      // Packages are matched by guidTpkg, so a package sent out and brought back updates its own
      // row instead of creating a copy.
      TpkgOut existTpkgOut = tpkgOutRepo.findByGuidTpkg(tpkgOut.getGuidTpkg());
      if (existTpkgOut == null){
        log.info("Сохраняем ТА ЛК как новую упаковку");
        Integer tpkgOutId = tpkgOutRepo.insert(tpkgOut);

        List<TpkgOutFile> tpkgOutFiles = new ArrayList<>();
        List<TpkgOutFileDescr> fileDescrs = taLkDescription.getTpkgOutFileDescrs();
        // File rows are inserted only for a new package; an existing package keeps its stored file
        // rows.
        fileDescrs.forEach( f->{
          tpkgOutFiles.add(convertDescrToTpkgOutFile(f));
        });

        // ini TpkgOutFile fk tpkgId
        tpkgOutFiles.forEach(f->{
          f.setTpkgId(tpkgOutId);
          tpkgOutFileRepo.insert(f);
        });
        // ini TpkgOutSign fk tpkgOutId
        List<TpkgOutSignDescr> signDescrs = taLkDescription.getTpkgOutSignDescrs();
        log.info("список всех подписантов из description.xml");
        log.info(signDescrs.toString());
        for (TpkgOutSignDescr signDescr : signDescrs) {
          MachineReadPoaDescr mrpoaDescr = signDescr.getMachineReadPoaDescr();
          TpkgOutSign tpkgOutSign = convertDescrToTpkgOutSign(signDescr, tpkgOutId);
          // The power-of-attorney record is saved first, so the sign row can reference the saved
          // entity.
          if (mrpoaDescr != null) {
            MachineReadPoa mrpoa =
                new MachineReadPoa(mrpoaDescr.getXmlFileName(), mrpoaDescr.getSigFileName());
            mrpoa = machineReadPoaRepository.save(mrpoa);
            tpkgOutSign.setMachineReadPoa(mrpoa);
          }
          tpkgOutSignRepo.save(tpkgOutSign);
        }
      }else {
        log.info("Найден ТА ЛК с таким же идентификатором. Обновляем упаковку");
        // упаковка с таким гид уже есть: обновляем её данные,
        // подписантов удаляем и записываем вновь из xml
        existTpkgOut.setStateId(tpkgOut.getStateId());
        existTpkgOut.setSrcId(tpkgOut.getSrcId());
        existTpkgOut.setMsgSubject(tpkgOut.getMsgSubject());
        existTpkgOut.setDispatchMethodId(tpkgOut.getDispatchMethodId());
        existTpkgOut.setDateSend(tpkgOut.getDateSend());
        tpkgOutRepo.update(existTpkgOut);

        tpkgOutSignRepo.deleteByTpkgOutId(existTpkgOut.getId());

        log.info("список всех подписантов из description.xml");
        List<TpkgOutSignDescr> signDescrs = taLkDescription.getTpkgOutSignDescrs();
        // new TpkgOutSign reference existTpkgOut
        for (TpkgOutSignDescr signDescr : signDescrs) {
          MachineReadPoaDescr mrpoaDescr = signDescr.getMachineReadPoaDescr();
          TpkgOutSign tpkgOutSign = convertDescrToTpkgOutSign(signDescr, existTpkgOut.getId());
          if (mrpoaDescr != null) {
            MachineReadPoa mrpoa =
                new MachineReadPoa(mrpoaDescr.getXmlFileName(), mrpoaDescr.getSigFileName());
            mrpoa = machineReadPoaRepository.save(mrpoa);
            tpkgOutSign.setMachineReadPoa(mrpoa);
          }
          tpkgOutSignRepo.save(tpkgOutSign);
        }
      }

      try{
        // The storage directory is replaced, not merged: its old contents are deleted before the
        // unpacked directory is moved in.
        if (Files.exists(dirTo)){
          FileUtils.cleanDirectory(dirTo.toFile());
          FileUtils.deleteDirectory(dirTo.toFile());
        }
        FileUtils.moveDirectory(dirTa.toFile(), dirTo.toFile());
        loggerAPIService.logEvent(operId, this.getClass().getName(),
            "Перенесено в папку хранения ТА", EventStates.EXECUTED.Id());
      } catch (IOException e){
        log.error(e.getMessage(), e);
        loggerAPIService.logEvent(operId, this.getClass().getName(),
            "Ошибка записи/чтения файла", EventStates.ACTION_ERROR.Id());
        loggerAPIService.endAction(operId, "Ошибка записи/чтения файла",
            ActionStates.ACTION_ERROR.Id());
        // A file failure after the database writes marks the transaction for rollback, so the
        // inserted or updated rows are undone while the method still returns a normal Result.
        TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        return new Result(1, "Ошибка записи/чтения файла");
      }
    } catch (JAXBException e) {
      log.error(e.getMessage(), e);
      loggerAPIService.logEvent(operId, this.getClass().getName(),
          "Ошибка чтения дискриптора", EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка чтения дискриптора",
          ActionStates.ACTION_ERROR.Id());
      return new Result(1, "Ошибка чтения дискриптора");
    } catch (TpkgOutInsertException e) {
      String msg = "Ошибка добавления упаковки в СУБД:" + e.getMessage();
      log.error(msg, e);
      loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
      loggerAPIService.endAction(operId, "Ошибка загрузки упаковки", ActionStates.ACTION_ERROR.Id());
      return new Result(1, msg);
    }

    loggerAPIService.endAction(operId, "Выполнена загрузка ТА",
        ActionStates.EXECUTED.Id());
    return new Result(0, "Файлы успешно загружены.");
  }

  /**
   * True for a null or empty list, and false as soon as any row has isSigned 0; any other value,
   * such as 1, counts as signed. AtomicBoolean lets the lambda change the flag, because a captured
   * local must be effectively final.
   */
  private boolean isAllSignsCollected(List<TpkgOutSign> tpkgOutSigns){
    AtomicBoolean result = new AtomicBoolean(true);
    if (tpkgOutSigns != null) {
      tpkgOutSigns.forEach(tpkgOutSign -> {
        if (tpkgOutSign.getIsSigned() == 0){
          result.set(false);
        }
      });
    }
    return result.get();
  }

  /**
   * Формирует файл описания description.xml для упаковки.
   *
   * @param tpkgOut упаковка ТА
   * @param dir путь к папке, куда скидываем файл description.xml
   * @return путь к файлу description.xml
   */
  private Path createDescriptionFile(TpkgOut tpkgOut, Path dir){
    Path descriptionFile = Path.of(dir.toString(), "description.xml");
    log.info("Путь до временного файла description.xml "+descriptionFile.toString());
    Marshaller jaxbMarshaller;
    try {
      jaxbMarshaller = JAXBContext.newInstance(TaLkDescription.class).createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

      TaLkDescription description = new TaLkDescription();
      // With a null package an empty description is written. Sign rows are read ordered by id, so
      // the descriptor lists the roles in a stable order.
      if (tpkgOut != null) {
        // fill TpkgOutFileDescr
        List<TpkgOutFile> tpkgOutFiles = tpkgOutFileRepo.findByTpkgOutId(tpkgOut.getId());
        List<TpkgOutFileDescr> tpkgOutFileDescrs = new ArrayList<>();
        tpkgOutFiles.forEach(
            t -> {
              tpkgOutFileDescrs.add(convertTpkgOutFileToDescr(t));
            }
        );
        // fill TpkgOutDescr
        TpkgOutDescr tpkgOutDescr = convertTpkgOutToDescr(tpkgOut);

        description.setTpkgOut(tpkgOutDescr);
        description.setTpkgOutFileDescrs(tpkgOutFileDescrs);

        // fill TpkgOutSignDescr
        List<TpkgOutSign> tOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
        List<TpkgOutSignDescr> tpkgOutDescrs = new ArrayList<>();
        for (TpkgOutSign ts : tOutSigns){
          MachineReadPoa mrPoa = ts.getMachineReadPoa();
          String mchdFileName = null;
          String mchdFileSigName = null;
          if (mrPoa != null){
            mchdFileName = mrPoa.getXmlFileName();
            mchdFileSigName = mrPoa.getSigFileName();
          }
          tpkgOutDescrs.add(
              convertTpkgOutSignToDescr(ts,
                  mchdFileName,
                  mchdFileSigName));
        }
        description.setTpkgOutSignDescrs(tpkgOutDescrs);

        log.info("marshalled description");
        log.info(description.toString());
      }
      jaxbMarshaller.marshal(description, descriptionFile.toFile());
    } catch (JAXBException e){
      log.error(e.getMessage(), e);
    }
    return descriptionFile;
  }

  private TpkgOutSignDescr convertTpkgOutSignToDescr(TpkgOutSign tpkgOutSign,
                                                     String mchdFileName,
                                                     String mchdFileSigName){
    TpkgOutSignDescr tSigDescr = new TpkgOutSignDescr();

    // The power-of-attorney part is written only when both file names are known, and signed is
    // true only for isSigned 1.
    if (mchdFileName != null && mchdFileSigName != null) {
      tSigDescr.setMachineReadPoaDescr(new MachineReadPoaDescr(mchdFileName, mchdFileSigName));
    }
    tSigDescr.setSigned(tpkgOutSign.getIsSigned() == 1);
    tSigDescr.setSignTypeRoleId(tpkgOutSign.getSignTypeRole().getId());
    return tSigDescr;
  }


    private TpkgOutSign convertDescrToTpkgOutSign(TpkgOutSignDescr tpkgOutSignDescr, Integer tpkgOutId) {
        TpkgOutSign tpkgOutSign = new TpkgOutSign();
        // signed maps back to 1 or 0; an unknown role id gives a null role.
        tpkgOutSign.setIsSigned(tpkgOutSignDescr.isSigned() ? 1 : 0);
        SignTypeRole signTypeRole = signTypeRoleRepo.findById(tpkgOutSignDescr.getSignTypeRoleId()).orElse(null);
        tpkgOutSign.setSignTypeRole(signTypeRole);
        tpkgOutSign.setTpkgOutId(tpkgOutId);
        return tpkgOutSign;
    }

    private TpkgOutDescr convertTpkgOutToDescr(TpkgOut tpkgOut){
        // Copies the package fields that travel to the other machine; the id and both route
        // columns are not part of the descriptor.
        TpkgOutDescr tpkgOutDescr = new TpkgOutDescr();
        tpkgOutDescr.setDateCreate(tpkgOut.getDateCreate());
        tpkgOutDescr.setDateSend(tpkgOut.getDateSend());
        tpkgOutDescr.setDirName(tpkgOut.getDirName());
        tpkgOutDescr.setDispatchMethodId(tpkgOut.getDispatchMethodId());
        tpkgOutDescr.setFileName(tpkgOut.getFileName());
        tpkgOutDescr.setGuidPkg(tpkgOut.getGuidPkg());
        tpkgOutDescr.setGuidTpkg(tpkgOut.getGuidTpkg());
        tpkgOutDescr.setMsgSubject(tpkgOut.getMsgSubject());
        tpkgOutDescr.setOptId(tpkgOut.getOptId());
        tpkgOutDescr.setPartCnt(tpkgOut.getPartCnt());
        tpkgOutDescr.setPartNum(tpkgOut.getPartNum());
        tpkgOutDescr.setPluginId(tpkgOut.getPluginId());
        tpkgOutDescr.setPluginVer(tpkgOut.getPluginVer());
        tpkgOutDescr.setSrcId(tpkgOut.getSrcId());
        tpkgOutDescr.setStateId(tpkgOut.getStateId());
        tpkgOutDescr.setTaskId(tpkgOut.getTaskId());
        tpkgOutDescr.setTypeId(tpkgOut.getTypeId());
        return tpkgOutDescr;
    }

    private TpkgOut convertDescrToTpkgOut(TpkgOutDescr tpkgOutDescr) {
        // Mirror of convertTpkgOutToDescr with a null id; fields the descriptor lacks, such as the
        // route, are not set by this builder call.
        return TpkgOut.builder()
                .id(null)
                .dateCreate(tpkgOutDescr.getDateCreate())
                .dateSend(tpkgOutDescr.getDateSend())
                .dirName(tpkgOutDescr.getDirName())
                .dispatchMethodId(tpkgOutDescr.getDispatchMethodId())
                .stateId(tpkgOutDescr.getStateId())
                .msgSubject(tpkgOutDescr.getMsgSubject())
                .guidTpkg(tpkgOutDescr.getGuidTpkg())
                .fileName(tpkgOutDescr.getFileName())
                .guidPkg(tpkgOutDescr.getGuidPkg())
                .optId(tpkgOutDescr.getOptId())
                .partCnt(tpkgOutDescr.getPartCnt())
                .partNum(tpkgOutDescr.getPartNum())
                .pluginId(tpkgOutDescr.getPluginId())
                .pluginVer(tpkgOutDescr.getPluginVer())
                .srcId(tpkgOutDescr.getSrcId())
                .taskId(tpkgOutDescr.getTaskId())
                .typeId(tpkgOutDescr.getTypeId())
                .build();
    }

    private TpkgOutFileDescr convertTpkgOutFileToDescr(TpkgOutFile tpkgOutFile) {
        // Field mapping is left to ModelMapper's matching by property name, in both directions.
        return modelMapper.map(tpkgOutFile, TpkgOutFileDescr.class);
    }

    private TpkgOutFile convertDescrToTpkgOutFile(TpkgOutFileDescr tpkgOutFileDescr) {
        return modelMapper.map(tpkgOutFileDescr, TpkgOutFile.class);
    }

    /** Rethrows any throwable without declaring it as a checked exception. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so it never fails; the original throwable propagates unchanged,
        // and the RuntimeException return type lets a caller write "throw rethrow(e)".
        throw (T) thrown;
    }
}
