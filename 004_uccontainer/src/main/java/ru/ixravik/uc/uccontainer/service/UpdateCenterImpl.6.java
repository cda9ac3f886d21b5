package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import javax.xml.bind.JAXBException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.ClassifierUpdateFileDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.PathsXml;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

@Service
public class UpdateCenterImpl extends UpdateCenterContext implements UpdateCenter {

	private static final Logger log = LoggerFactory.getLogger(UpdateCenterImpl.class);
	
	@Autowired
	private LoggerAPIService logger;
	
	// Uploads waiting for overwrite confirmation, keyed by target file path
	public static final Map<String, Callable<Result>> overwriteRefMap = new HashMap<>();
	
	private volatile PathsXml updateCenterMetadata;
	private volatile File downloadedClassifierUpdateXmlFile;
	private volatile Map<String, RefNsi> classifierMap = new HashMap<>();
	

	@Override
	public Result deleteClassifierVersion(List<RefNsi> refList) {
		log.info("Удаление скаченных обновлений классификатора");
		if(refList != null) {
			refList.forEach(ref->{
				if(!Paths.get(downloadedClassifierUpdateXmlFile.getParent(), ref.getArchive()).toFile().delete()) {
					log.info("Не удален файл: " + ref.getArchive());
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(),
							"Ошибка удаления классификатора "+ref.getRefName()+" версии "+ref.getDateVersion(),
							ActionStates.ACTION_ERROR.Id(), false, null);
				} else {
					log.info("Удален файл: " + ref.getArchive());
					serviceDelay();
					logger.log(ShellAction.SHL_NSI_META_CONTROL.id(),
							"Классификатор "+ref.getRefName()+" версии "+ref.getDateVersion()+" удалён ",
							ActionStates.EXECUTED.Id(), false, null);
				}
			});
		}
		return getResult("Обновления удалены");
	}


	// "dd.MM.yyyy..." -> yyyyMMdd
	private static int transformDateVersionToInt(String dateVersion, int defaultValue) {
		if(dateVersion == null) {
			return defaultValue;
		}
		dateVersion = dateVersion.substring(0, 10);
		String intString = dateVersion.substring(6)+dateVersion.substring(3, 5)+dateVersion.substring(0, 2);
		return Integer.valueOf(intString);
	}
	
	private static int transformDateVersionToInt2(String dateVersion, int defaultValue) {
		if(dateVersion == null) {
			return defaultValue;
		}
		String intString = dateVersion.substring(8)+dateVersion.substring(3, 5)+dateVersion.substring(0, 2);
		return Integer.valueOf(intString);
	}
	
	// "dd.MM.yyyy HH:mm:ss" -> yyyyMMddHHmmss
	private static long transformCreationTimeToInt(String creationTime, int defaultValue) {
		if(creationTime == null) {
			return defaultValue;
		}
		String intString = creationTime.substring(6, 10)+creationTime.substring(3, 5)+creationTime.substring(0, 2)+
				creationTime.substring(11, 13) + creationTime.substring(14, 16) + creationTime.substring(17, 19);
		return Long.valueOf(intString);
	}


	@Override
	public Result getClassifierUpdateFileList(String refName, String fromDateVersion, String toDateVersion, String fileName, String fromTime, String toTime) {
		List<RefNsi> selectedFiles = new ArrayList<>();
		
		int[] period = {0,99999999};
		long[] creationTime = {0, Long.MAX_VALUE};
		try {
			if(fromTime!= null) {
				creationTime[0] = Long.valueOf(fromTime);
			}
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра fromTime", e);
		}
		try {
			if(toTime!= null) {
				creationTime[1] = Long.valueOf(toTime);
			}
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра toTime", e);
		}
		try {
			period[0] = transformDateVersionToInt(fromDateVersion, period[0]);
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра from", e);
		}
		try {
			period[1] = transformDateVersionToInt(toDateVersion, period[1]);
		}catch(Exception e) {
			setResponseStatus(400);
			return getResult("Ошибка чтения параметра to", e);
		}
		
		if(refName != null) {
			try {
				selectedFiles.addAll(getClassifierVersionListByName(refName));
			} catch(IOException e) {
				getResult("Ошибка получения списка обновлений для классификатора: "+refName, e);
			}
		}else {
			classifierMap.keySet().forEach(key->{
				try {
					selectedFiles.addAll(getClassifierVersionListByName(key));
				} catch (IOException e) {
					getResult("Ошибка получения списка обновлений для классификатора: "+key, e);				
				}
			});
		}
		
		List<ClassifierUpdateFileDto> result = selectedFiles.stream()
				.filter(ref-> {
					long longCreationTime = Long.valueOf(ref.getCreationTime());
					int intVer = transformDateVersionToInt(ref.getDateVersion(), -1);
					if(intVer == -1) {
						log.error("Некорректная версия справочника: " + ref.getArchive()+", "+ref.getDateVersion());
					}
					return intVer >= period[0] && intVer <= period[1] 
							&& longCreationTime >= creationTime[0] && longCreationTime <= creationTime[1];
				})
				.map(ref->{
					List<ClassifierUpdateFileDto.Content> content = new ArrayList<>();
					boolean[] flFind = {false}; 
					try {
						RefNsi fullRefNsi = getRefNsi(ref.getRefName(), ref.getDateVersion());
						if(fullRefNsi != null && fullRefNsi.getContentNsi()!=null && fullRefNsi.getContentNsi().getRefFile()!=null) {
							fullRefNsi.getContentNsi().getRefFile().forEach(f->{
								content.add(new ClassifierUpdateFileDto.Content(f.getName(),f.getFile()));
								if(!flFind[0]) {
									flFind[0] = fileName == null || fileName.equalsIgnoreCase(f.getFile());
								}
							});
						}else {
							log.error("Классификатор не найден в загруженных или не содержит файлов: " 
									+ ref.getRefName()+", "+ref.getDateVersion());
						}
					} catch (JAXBException | IOException e) {
						log.error("Ошибка чтения информации об обновлении классификатора: " 
								+ ref.getRefName()+", "+ref.getDateVersion(), e);
					}
					if(flFind[0]) {
						return new ClassifierUpdateFileDto(ref.getRefName(), ref.getDateVersion(),
								ref.getDateStart(), ref.getArchive(), ref.getCreationTime(), content);					
					}
					return null;
				})
				.filter(item->Objects.nonNull(item))
				.collect(Collectors.toList());

		return new Result(0, "Получен список загруженных файлов обновлений классификаторов", result);
	}
	
	
	private Path extractClassifierByVersion(String refName, String version) throws IOException {
		RefNsi refNsi = getClassifierVersionListByName(refName).stream()
				.filter(ref->ref.getDateVersion().equals(version))
				.findFirst()
				.orElseThrow(()->new IOException("Не найден файл обновления классификатора "+refName+", версии: "+ version));
		
		Path arj = extractClassifierARJ(Path.of(downloadedClassifierUpdateXmlFile.getParent(),refNsi.getArchive()).toFile(), refNsi);
		return arj;
	}
	
	
	@Override
	public ResponseEntity<Object> getClassifierByVersion(String refName, String version){
		
		try {
			var arj = extractClassifierByVersion(refName, version);

			return MyFileUtils.getBodyFileAndDeleteParentDir(arj.toFile());
		} catch (IOException e) {
			log.error("Ошибка загрузки классификатора " + refName +" версии "+ version, e);
		}
		return ResponseEntity.notFound().build();
	}

	
	@Override
	public Result uploadClassifier(MultipartFile classifierZipFile) throws IOException {
		log.info("Загружается файл обновления классификатора: "+ classifierZipFile.getOriginalFilename());
		if(updateCenterMetadata == null) {
			return new Result(2,
					"Отсутствуют данные для Центра обновлений");
		}
		if(this.classifierMap.isEmpty()) {
			return new Result(2,
					"В Центре обновлений отсутствует информация о классификаторах");
		}

		
		Path classifierDir = Path.of(downloadedClassifierUpdateXmlFile.getParent()).normalize();
		Path classifierTargetPath = Path.of(downloadedClassifierUpdateXmlFile.getParent(), classifierZipFile.getOriginalFilename()).normalize();
		if(!classifierTargetPath.startsWith(classifierDir) || classifierTargetPath.equals(classifierDir)) {
			log.error("Некорректное имя файла обновления классификатора: " + classifierZipFile.getOriginalFilename());
			return new Result(2,
					"Некорректное имя файла обновления классификатора: " + classifierZipFile.getOriginalFilename());
		}
		Path tmpClassifierFile = Files.createTempFile("delta_", ".tmp");
		try {
			classifierZipFile.transferTo(tmpClassifierFile);
			tmpClassifierFile.toFile().deleteOnExit();
		} catch (IllegalStateException | IOException e1) {
			e1.printStackTrace();
		}

			Callable<Result> callable = new Callable<>() {
				
				@Override
				public Result call() throws Exception {
					Result result = new Result(0, "Загрузка файла " + classifierZipFile.getOriginalFilename()+" прошла успешно");
					Exception eResult = null;
					Path tmpMetaFile = null;
					try {
						tmpMetaFile = Files.createTempFile("delta_", ".tmp");
						tmpMetaFile.toFile().deleteOnExit();
						String metaName = extractSingleEntryByExt(tmpClassifierFile, tmpMetaFile,"nsi-info.xml");
						if(metaName==null) {
							log.info("Файл " + classifierZipFile.getOriginalFilename() + " не содержит информации о классификаторе");
							result = new Result(2,
									"Файл " + classifierZipFile.getOriginalFilename() + " не содержит информации о классификаторе");
						} else {
							RefNsi ref = deserializeUpdateInfo(tmpMetaFile.toFile(), RefNsi.class);
							RefNsi refFromUpCenter = classifierMap.get(ref.getRefName());
							if(refFromUpCenter == null) {
								result = new Result(2,
										"Классификатор не зарегистрирован в центре обновлений: " + ref.getRefName() +", "+ ref.getRefNameRus());
							}else {
								String hash = getSHA3_512(tmpClassifierFile);
								if(refFromUpCenter.getChecksum()!=null && !"d".equals(refFromUpCenter.getPeriod()) && !refFromUpCenter.getChecksum().equals(hash)) {
									log.error("Контрольные суммы не совпадают. Заявлена :" + refFromUpCenter.getChecksum()+", рассчитана: "+hash);
									result = new Result(2,
											"Контрольная сумма файла не совпадает с указанной в Центре обновлений");						
								}else {
									log.info("Контрольная сумма успешно проверена: " + refFromUpCenter.getChecksum() + ", перемещение в целевой каталог");
									Files.move(tmpClassifierFile, classifierTargetPath, StandardCopyOption.REPLACE_EXISTING);
									serviceDelay();
								}
							}
						}
						
					} catch(IOException|JAXBException e) {
						result = new Result(2,
								"Ошибка загрузки файла обновления классификатора: " + classifierZipFile.getOriginalFilename());					
						eResult = e;
					}
					if(result.getResultCode() == 0) {
						log.info(result.getMessage());
					}else {
						if(eResult != null) {
							log.error(result.getMessage(), eResult);
						}else {
							log.error(result.getMessage());						
						}
					}
					return result;
				}
			};

			// An existing file is only replaced after the client confirms the overwrite
			if(Files.exists(classifierTargetPath)) {
				overwriteRefMap.put(classifierTargetPath.toString(), callable);
				return new Result(1, "Файл с обновлением классификатора уже загружен", classifierTargetPath.toString());	
			}else {
				try {
					return callable.call();
				} catch (Exception e) {
					return new Result(2, "Ошибка загрузки классифиактора " + classifierZipFile.getOriginalFilename());	
				}
			}
	}

}
