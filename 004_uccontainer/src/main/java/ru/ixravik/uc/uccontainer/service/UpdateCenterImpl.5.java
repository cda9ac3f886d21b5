package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.ClassifierDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.DeltaPath;
import ru.ixravik.uc.uccontainer.model.xml.update.PathsXml;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

	private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);

	private @Autowired AppService appService;
	private @Autowired ProfileDBService profile;
	private @Autowired LoggerAPIService logger;
	
	private volatile PathsXml updateCenterMetadata;
	private volatile File downloadedClassifierUpdateXmlFile;
	private volatile Map<String, RefNsi> classifierMap = new HashMap<String, RefNsi>();
	
	@Override
	public Result downloadShellUpdate(String archive, String md5, String checksum) {
		// Metadata is read lazily on the first shell-update request; the methods below dereference
		// updateCenterMetadata without this check.
		if (updateCenterMetadata == null) {
			readUpdateInfo();
		}
	
		DeltaPath pathXml = updateCenterMetadata.getDeltaPath();
		
		if (pathXml != null) {
			String url = buildFileUrl(archive, updateCenterMetadata.getSource(),
					pathXml.getPathUpdate());
			
			try {
				Path targetPath = resolveInside(Path.of("update"), archive);
				File file = downloadCZPOPackage(url, targetPath, checksum, md5, true);
				
				// The download cache is removed whatever the outcome, before the checksum marker
				// is examined.
				FileUtils.deleteDirectory(Path.of("update", ".cache").toFile());
				
				// A checksum failure is reported through a returned file with this exact name, not
				// through an exception.
				if (file != null && file.getName().equals("DELTAFILE_CHECKSUM_ERROR")) {

					return new Result(1, "Ошибка проверки контрольной суммы файла обновления оболочки.");
				}
				
				// Takes the first zip anywhere under "update" whose name starts with "delta",
				// ignoring case; if none is found, the generic "not loaded" result below is
				// returned.
				try (Stream<Path> paths =  Files.walk(Path.of("update"))) {
					Optional<Path> archPathOpt = paths.filter(p -> { 
						String fn = p.getFileName().toString().toLowerCase();
						
						return fn.startsWith("delta") && fn.endsWith(".zip");
					}).findFirst();
					
					if (archPathOpt.isPresent()) {
						MultipartFile multipartFile = fileToMultipart(archPathOpt.get());
						Result result = appService.updateUniClientFromZIP(multipartFile);
						
						return result;
					}
					
				}
			} catch (IOException e) {
				return getResult("Ошибка загрузки обновления оболочки: " + url, e);
			} catch (URISyntaxException e) {
				return getResult("Некорректный адрес загрузки обновления оболочки: " + url, e);
			} catch (Exception e) {
				return getResult("Ошибка обработки загруженного пакета обновления оболочки: " + url, e);
			}
		}
		
		return getResult("Обновление оболочки не загружено: " + archive);
	}
	
	/**
	 * Resolves a caller-supplied name under baseDir and rejects any name that normalizes outside
	 * it or onto baseDir itself. For example, "../x.zip", "." and "" all throw. The returned path
	 * is the resolved one, not the normalized one.
	 */
	private static Path resolveInside(Path baseDir, String name) throws IOException {
		Path base = baseDir.toAbsolutePath().normalize();
		Path target = baseDir.resolve(name);
		Path normalized = target.toAbsolutePath().normalize();
		
		if (!normalized.startsWith(base) || normalized.equals(base)) {
			throw new IOException("Недопустимое имя файла: " + name);
		}
		
		return target;
	}
	
	/**
	 * Extracts a single matching entry into a fresh temp directory, then renames it to the entry's
	 * own name. The caller owns that directory.
	 */
	private Path extractClassifierARJ(File classifierZIP, RefNsi refNsi) throws IOException {
		Path targetDir = Files.createTempDirectory("delta_");
		Path targetFile = Path.of(targetDir.toString(), refNsi.getRefName() + ".tmp");
		String entryName = extractSingleEntryByExt(classifierZIP.toPath(), targetFile,
				".arj", ".dbf",
				refNsi.getRefName() + ".xml",
				refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 19000101) + ".xml",
				refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 19000101) + ".zip",
				refNsi.getRefName() + "_" + transformDateVersionToInt2(refNsi.getDateVersion(), 19000101) + ".zip",
				transformDateVersionToInt(refNsi.getDateVersion(), 19000101) + "ED01OSBR.zip",
				".zip");
		
		// REPLACE_EXISTING lets an entry named like the ".tmp" file overwrite it.
		return Files.move(targetFile, Path.of(
				targetFile.toFile().getParent(),
				entryName),
				StandardCopyOption.REPLACE_EXISTING);
	}
	
	private Path getClassifierFile(String refName) throws IOException {
		RefNsi refNsi = classifierMap.get(refName);
		
		if (refNsi != null) {
			File arcFile = Path.of(downloadedClassifierUpdateXmlFile.getParent(),
					refNsi.getRefName() + "_" + transformDateVersionToInt(refNsi.getDateVersion(), 0) + ".zip")
					.toFile();
			
			if (!arcFile.exists()) {
				// Fallback when no REFNAME_version.zip exists: the archive name minus its first
				// six characters, the "Delta-" prefix. For example, "Delta-X.zip" gives "X.zip".
				// Shorter archive names throw.
				arcFile = Path.of(downloadedClassifierUpdateXmlFile.getParent(), refNsi.getArchive().substring("Delta-".length()))
						.toFile();
			}
			
			return extractClassifierARJ(arcFile, refNsi);
		}
		
		return null;
	}
	
	private File downloadClassifierCZPOPackage(RefNsi ref) throws IOException, URISyntaxException, Exception {
		String url = buildFileUrl(ref.getArchive(), updateCenterMetadata.getSource(),
				updateCenterMetadata.getUpdateNsi().getNsiPath());
		
		log.info("Попытка загрузки с ресурса: " + url);
		
		File updateClassifierFile = downloadCZPOPackage(url,
				resolveInside(Path.of(downloadedClassifierUpdateXmlFile.getParent()), ref.getArchive()),
				ref.getChecksum(), ref.getMd5(), false);
		
		return updateClassifierFile;
	}
	
	private Path downloadClassifierFile(String refName) throws IOException, URISyntaxException, Exception {
		RefNsi ref = classifierMap.get(refName);
		
		if (ref == null) {
			return null;
		}
		
		// Classifiers already marked as updated are served from local files without downloading.
		if (ref.getStatus() == UPDATED_CLASSIFIER) {
			return getClassifierFile(refName);
		} else {
			log.info("Запрошен незагруженный классификатор " + refName);
		}
		
		buildFileUrl(ref.getArchive(), updateCenterMetadata.getSource(),
				updateCenterMetadata.getUpdateNsi().getNsiPath());
		
		// Classifiers with period "d" are fetched as today's daily file; the others come as a
		// package, with the final flag passed as false.
		File updateClassifierFile = "d".equals(ref.getPeriod()) ? downloadDailyRef(refName, LocalDate.now()).toFile() : downloadClassifierCZPOPackage(ref);

		if (updateClassifierFile != null) {
			log.info("Обновление классификатора загружено: " + updateClassifierFile.getName() + ", извлечение ARJ-архива");
			
			logger.log(ShellAction.SHL_NSI_META_CONTROL.id(), "Обновление классификатора " + ref.getRefName()
					+ ", " + ref.getDateVersion() + " загружено", ActionStates.EXECUTED.Id(), false, null);
			
			// The delay comes before the DTO list is rebuilt. A JAXB failure there is only logged
			// and does not stop extraction.
			serviceDelay();
			
			try {
				buildClassifierUpdateListDto();
			} catch (JAXBException e) {
				log.error("Ошибка чтения информации об обновлениях классификаторов", e);
			}
			
			Path result = extractClassifierARJ(updateClassifierFile, ref);
			
			// The downloaded archive is removed once extracted; the result of delete is ignored.
			updateClassifierFile.delete();
			
			return result;
		}
		
		return null;
	}
	
	@Override
	public ResponseEntity<Object> getClassifier(String refName) {
		
		try {
			Path refPath = downloadClassifierFile(refName);
			
			// An unknown name or a download that produced no file yields 404.
			if (refPath == null) {
				return ResponseEntity.notFound().build();
			}
			
			return MyFileUtils.getBodyFileAndDeleteParentDir(refPath.toFile());	
		} catch (URISyntaxException e) {
			log.error("Ошибка в адресе Центра обновлений", e);
		} catch (Exception e) {
			log.error("Ошибка обработки загруженного пакета обновления классификатора: " + refName, e);
			
			return ResponseEntity.unprocessableEntity().build();
		}
		
		return ResponseEntity.notFound().build();
	}
	
	private List<ClassifierDto> getActualClassifierList() {
		List<ClassifierDto> list = classifierMap.values().stream()
				.map(refNsi -> new ClassifierDto(refNsi)).collect(Collectors.toList());
		
		return list;
	}
	
	@Override
	public Result getClassifierList() {
		List<ClassifierDto> list = getActualClassifierList();
		
		return new Result(0, "Информация о загруженных классификаторах", list);
	}
	
	/**
	 * IOExceptions and checksum errors are collected per classifier and the loop continues. Any
	 * other exception returns at once, leaving earlier downloads in place. A null or empty list
	 * counts as success.
	 */
	@Override
	public Result downloadClassifierList(List<RefNsi> refList) {
		if (refList != null && !refList.isEmpty()) {
			List<String> rejected = new ArrayList<>();

			for (RefNsi ref : refList) {
				String url = buildFileUrl(ref.getArchive(), updateCenterMetadata.getSource(),
						updateCenterMetadata.getUpdateNsi().getNsiPath());
				
				log.info("Попытка загрузки классификатора " + ref.getRefName() + ", " + url);

				try {
					// Daily classifiers get no checksum check here.
					if ("d".equals(ref.getPeriod())) {
						downloadDailyRef(ref.getRefName(), LocalDate.now());
					} else {
						File file = downloadCZPOPackage(url,
								resolveInside(Path.of(downloadedClassifierUpdateXmlFile.getParent()), ref.getArchive()),
								ref.getChecksum(), ref.getMd5(), true);
						
						// The delay runs after every package download, including ones that fail
						// the checksum.
						serviceDelay();
							
						if (file != null && file.getName().equals("DELTAFILE_CHECKSUM_ERROR")) {
							log.error("Ошибка контрольной суммы классификатора " + ref.getRefName() + ", " + url);

							rejected.add(ref.getRefName() + " - ошибка контрольной суммы");
							continue;
						}
					}

					log.info("Загружен классификатор " + ref.getRefName() + ", " + url);
					
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(), "Классификатор " + ref.getRefName() + " версии "
							+ ref.getDateVersion() + " загружен в Оболочку", ActionStates.EXECUTED.Id(), false, null);
				} catch (IOException e) {
					rejected.add(ref.getRefName() + " - " + e.getMessage());
					log.error("Ошибка загрузки классификатора " + ref.getRefName(), e);
					
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(), "Ошибка загрузки классификатора " + ref.getRefName()
							+ " версии " + ref.getDateVersion() + " в Оболочку", ActionStates.ACTION_ERROR.Id(), false, null);					
				} catch (URISyntaxException e) {
					return getResult("Синтаксическая ошибка в адресе Центра обновлений");
				} catch (Exception e) {
					return getResult("Ошибка обработки загруженного обновления классификатора " + ref.getRefName());
				}
				
			}

			if (!rejected.isEmpty()) {
				return new Result(1, "Ошибка загрузки: " + rejected);
			}
		}

		return getResult("Классификаторы загружены");
	}
	
	/**
	 * Returns the version read from the extracted metadata, or null. The metadata is stored in the
	 * profile either way, keyed by version only when one was found.
	 */
	private String storeMetainfo(Path zipPath) throws IOException {
		Path metaInfo = Files.createTempFile("delta_", ".tmp");
		MyFileUtils.extractEntryFromZip(zipPath, metaInfo, metaInfoList);

		if (metaInfo != null && metaInfo.toFile().exists()) {
			String version = null;

			try {
				version = extractVersionFromXml(metaInfo);
			} catch (Exception e) {
				log.error("Ошибка определения версии обновления: " + zipPath, e);
			}

			if (version != null) {
				profile.pushCommonFile(version, zipPath.getFileName().toString() + ".metadata", metaInfo.toFile());
			} else {
				profile.pushCommonFile(zipPath.getFileName().toString() + ".metadata", metaInfo.toFile());
			}
			
			// The temp file is deleted after it is pushed to the profile.
			metaInfo.toFile().delete();
			
			return version;
		}
		
		return null;
	}
	
	private List<RefNsi> getClassifierVersionListByName(String refName) throws IOException {
		List<RefNsi> result = new ArrayList<RefNsi>();
		
		// The glob needs exactly eight characters after the underscore, e.g. "REF_12345678.zip".
		try (DirectoryStream<Path> dir =
				Files.newDirectoryStream(Paths.get(downloadedClassifierUpdateXmlFile.getParent()), refName + "_????????.zip")) {
	
			// A name missing from classifierMap yields an empty list even when matching files
			// exist.
			RefNsi ref = classifierMap.get(refName);
			
			if (ref != null) {
				for (final Path entry : dir) {
					RefNsi refNsi = new RefNsi();
					refNsi.setStatus(UPDATE_CLASSIFIER);
					setDownloadDate(refNsi, entry);
					
					String version = profile.getCommonFileName(entry.toFile().getName() + ".metadata");
					
					if (version == null) {
						version = storeMetainfo(entry);
					}
					
					refNsi.setDateVersion(version);
			
					// For daily classifiers the start date is the version itself.
					if ("d".equals(ref.getPeriod())) {
						refNsi.setDateStart(version);
					} else {
						refNsi.setDateStart(ref.getDateStart());
					}
					
					refNsi.setRefName(refName);
					refNsi.setRefNameRus(ref.getRefNameRus());
					refNsi.setArchive(entry.toFile().getName());
					refNsi.setPeriod(ref.getPeriod());
					
					
					result.add(refNsi);
				}
			}
			
			// newest version first
			result.sort(new Comparator<RefNsi>() {

				@Override
				public int compare(RefNsi o1, RefNsi o2) {
					// Sorts in descending order of version. Versions that transform to 0 sort
					// last.
					return transformDateVersionToInt(o2.getDateVersion(), 0) - transformDateVersionToInt(o1.getDateVersion(), 0);
				}
			});
		}
		
		return result;
	}
	
	@Override
	public Result getClassifierVersionList(String refName) {
		List<RefNsi> result = null;
		
		try {
			result = getClassifierVersionListByName(refName);					
		} catch (IOException e) {
			return getResult("Ошибка чтения каталога: " + downloadedClassifierUpdateXmlFile.getParent(), e);
		}
		
		return new Result(0, "Список версий сформирован для классификатора " + refName, result);
	}	
}
