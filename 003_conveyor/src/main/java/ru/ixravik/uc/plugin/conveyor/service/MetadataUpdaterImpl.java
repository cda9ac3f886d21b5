/*
 * Builds the conveyor's list of taxonomy metadata actions, loads metadata archives into the XBRL
 * core, and turns taxonomies off there. The list merges three remote answers: the shell's metadata
 * list, the core's taxonomy list and the shell's PC routes. Key-value rows under two prefixes then
 * set each entry's route, its registered and loaded flags and an ON, OFF or DELETE operation.
 * Loading unpacks a 7z archive, uploads its xsd zip packages and main taxonomy file to the core,
 * and stores a link from the metadata date-version to the core's taxonomy version. Versions are
 * aligned by adding or stripping the ".0" suffix the core uses.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBException;

import liquibase.repackaged.org.apache.commons.lang3.StringUtils;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import ru.ixravik.uc.plugin.conveyor.ConveyorApplication;
import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.Signatories;
import ru.ixravik.uc.plugin.conveyor.dao.UserStatusMetaDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.SignatoriesRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.dto.MetadataInfoDto;
import ru.ixravik.uc.plugin.conveyor.dto.MetadataUpdateDto;
import ru.ixravik.uc.plugin.conveyor.dto.PcRouteDto;
import ru.ixravik.uc.plugin.conveyor.dto.taxonomy.XbrlTaxonomyInfoDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.model.metadata.update.ResultMetadataUpdate;
import ru.ixravik.uc.plugin.conveyor.service.db.DbProcessor;
import ru.ixravik.uc.plugin.conveyor.service.logger.ConveyorActions;
import ru.ixravik.uc.plugin.conveyor.service.logger.LoggerAPIService;
import ru.ixravik.uc.plugin.conveyor.tools.CommonTools;
import ru.ixravik.uc.plugin.conveyor.tools.CommonWebClientProvider;

@Service
public class MetadataUpdaterImpl implements MetadataUpdater {

	private static final Logger log = LoggerFactory.getLogger(MetadataUpdaterImpl.class);

	// Директория с xsd-схемами
	final static String XSD_HOME = "xsd";
	// Ключ в key-value для хранения маппинга таксономия - ПК Маршрут
	private static final String TAXONOMY_ROUTE_PREFIX = "taxonomy-pcroute.";
	// так версии в XBRL-CORE отличаются суффиксом .0 от версий в метаданных
	private static final String XBRL_TAXONPMY_VERSION_SUFFIX = ".0";

	/**
	 * Shell endpoint that is posted the plain text body "conveyor" to get the metadata list.
	 */
	final static String METADATA_LIST_ADDR = "/update/plugin-metadata";
	final static String METADATA_FILE_PREFIX = "conveyor-meta-";

	final static String TAXONOMYMETA_PREFIX = "taxonomy_meta_";
	/**
	 * Key prefix for links written by registerMetadata: the key ends with the metadata
	 * date-version and the string value holds the core taxonomy version.
	 */
	final static String METATAXONOMY_PREFIX = "meta_taxonomy_";

	@Autowired
	CommonWebClientProvider webClientProvider;
	@Autowired
	ReportReestrServiceImpl reportReestrServiceImpl;
	@Autowired
	LoggerAPIService logger;
	@Autowired
	SecurityService security;
	@Autowired
	KeyValueRepo keyValueRepo;
	@Autowired
	DbProcessor dbProcessor;
	@Autowired
	WebProperties webProperties;

	// Для очистки подписантов и доступов к типам отчетов по версии таксономии
	@Autowired
	SignatoriesRepository signatoriesRepository;
	@Autowired
	UserStatusMetaRepository userStatusMetaRepository;

	@Override
	public Mono<ResultMetadataUpdate> getMetadataList() {
		return getMetadataUpdateList();
	}

	/**
	 *
	 * @return Mono метадаты, комбинированный из метаданных полученных от оболочки и
	 *         ядра XBRL
	 */
	@SuppressWarnings("unchecked")
	private Mono<ResultMetadataUpdate> getMetadataUpdateList() {

		// Маршруты ПК из оболочки
		Mono<PcRouteDto[]> routeArray = security.getAuthentication().flatMap(auth ->
				WebClient.create(ConveyorApplication.shellUrl)
						.get()
						.uri(uriBuilder -> {
							uriBuilder = uriBuilder.path("transport-package-out/pc-routes");
							return uriBuilder.build();
						})
						.headers(h -> security.authHeaders(auth, h))
						.exchangeToMono(response -> response.bodyToMono(PcRouteDto[].class))

		);

		// Информация по метаданным из оболочки
		Mono<ResultMetadataUpdate> fromShell = ReactiveSecurityContextHolder.getContext()
				.map(sc -> sc.getAuthentication())
				.flatMap(authentication -> WebClient.create(ConveyorApplication.shellUrl)
						.post()
						.uri(METADATA_LIST_ADDR)
						.headers(h -> security.authHeaders(authentication, h))
						.body(BodyInserters.fromValue("conveyor"))
						.retrieve()
						.bodyToMono(ResultMetadataUpdate.class));

		Mono<XbrlTaxonomyInfoDto[]> fromXBRLCore = WebClient.create(webProperties.CORE_URL)
				.get().uri("api/Taxonomy/List")
				.retrieve()
				.bodyToMono(XbrlTaxonomyInfoDto[].class);

		// Only the data list of the shell's answer is copied into this object, so its other fields
		// are not carried over.
		ResultMetadataUpdate res = new ResultMetadataUpdate();

		// Mono.zip emits only when all three sources emit a value, so an empty source gives an
		// empty result. An empty source can come from a missing authentication in the security
		// context.
		return Mono.zip(fromShell, fromXBRLCore, routeArray).map(c -> {
			ResultMetadataUpdate meta = c.getT1();

			// не на основе бд, а ответом xbrl-core
			XbrlTaxonomyInfoDto[] tax = c.getT2();
			// маршруты ПК из оболочки
			PcRouteDto[] routes = c.getT3();
			// Routes are keyed by routeOut; if two routes share it, the later one wins.
			Map<String,PcRouteDto> routeMap = new HashMap<>();
			Map<String,String> taxonomyRouteMap = new HashMap<>();
			Arrays.stream(routes).forEach(r->{
				routeMap.put(r.getRouteOut(), r);
			});
			// Удаляем подписантов и доступ к типам отчетов для таксономий, которых нет ни в оболочке, ни в ядре.
			clearSignatoriesAndUserMetaStatus(tax, meta.getData());
			// Each key's suffix after the prefix is a metadata version without ".0", and its value
			// is a route id looked up in routeMap. For example, "taxonomy-pcroute.5.2" gives the
			// version "5.2".
			keyValueRepo.selectByKeyPrefix(TAXONOMY_ROUTE_PREFIX).forEach(kv -> {
				taxonomyRouteMap.put(kv.getKey().substring(TAXONOMY_ROUTE_PREFIX.length()), kv.getStringVal());
			});

			// Получаем идентификаторы таксономий по ключам meta_taxonomy_
			List<String> regTaxList = new ArrayList<>();
			// Link keys are built from the date-version, not the version, matching what
			// registerMetadata writes.
			List<String> keys = meta.getData().stream()
					.map(md -> METATAXONOMY_PREFIX.concat(md.getMetadataInfo().getDateVersion()))
					.collect(Collectors.toList());
			// With an empty shell list the repository is not queried and regTaxList stays empty.
			// Every core taxonomy is then added below as a DELETE entry.
			if (keys.size() > 0) {
				// Holds the core taxonomy versions linked to any shell entry; it is one shared
				// list, not a per-entry lookup.
				List<String> taxonomyList = keyValueRepo.selectByKeys(keys.toArray(new String[keys.size()])).stream()
						.map(kv -> kv.getStringVal()).collect(Collectors.toList());

				for (MetadataUpdateDto updateInfo : meta.getData()) {


					boolean inXBRL = false;
					String ver1 = updateInfo.getMetadataInfo().getVersion();
					String pcRoute = taxonomyRouteMap.get(ver1);
					updateInfo.setPcRoute(pcRoute);
					// данные из  XBRL-Core версии таксономии приходят с суффиксом "0", добавим его тоже
					String ver2 = ver1 + XBRL_TAXONPMY_VERSION_SUFFIX;
					// Without a stored route the Russian route name stays unset. A route id that
					// is missing from the shell's routes gets the "no route" label instead.
					if (pcRoute != null){
						PcRouteDto pcRouteDto = routeMap.get(pcRoute);
						String pcRouteRus = pcRouteDto != null? pcRouteDto.getName() : "Нет маршрута";
						updateInfo.setPcRouteRus(pcRouteRus);
					}

					// registered is overwritten on every pass until a match breaks the loop. With
					// no match it ends false, or stays untouched if the core list is empty.
					for (XbrlTaxonomyInfoDto taxInfo : tax)
					{// Зарегистрированная ли таксономия в Ядре

						// Example: the shell version "5.2" matches a core version of "5.2" or
						// "5.2.0".
						updateInfo.setRegistered(taxInfo.getVersion().equals(ver1) || taxInfo.getVersion().equals(ver2));
						if (!updateInfo.getRegistered())
							continue;

						// Загружена ли таксономия, можно выключить в конвейере
						updateInfo.setLoaded(taxonomyList.contains(ver1) || taxonomyList.contains(ver2));

						if (updateInfo.getLoaded()) {
							updateInfo.setOperation(MetadataUpdateDto.OPERATIONS.OFF);
							// Only loaded taxonomies are kept out of the DELETE list. A registered
							// but unloaded one still gets an ON operation here and a DELETE entry
							// below.
							regTaxList.add(taxInfo.getVersion());
						}else {
							updateInfo.setOperation(MetadataUpdateDto.OPERATIONS.ON);
						}
						inXBRL = true;
						break;
					}
					// Entries the core does not know are offered for loading.
					if (!inXBRL) {
						updateInfo.setOperation(MetadataUpdateDto.OPERATIONS.ON);
					}
				}
			}

			// Таксономии из XBRL Core, не загруженные в конвейер, добавляем к списку на удаление
			Arrays.stream(tax).forEach(t -> {
				// The new entry copies only comments, dates and version from the core, so its
				// date-version stays unset. It is appended to the shell's list in place.
				if (!regTaxList.contains(t.getVersion())) {
					MetadataUpdateDto otherXBRLMeta = new MetadataUpdateDto();
					MetadataInfoDto metaDto = new MetadataInfoDto();
					metaDto.setComments(t.getComments());
					metaDto.setDateStart(t.getDateBegin());
					metaDto.setDateEnd(t.getDateEnd());
					metaDto.setVersion(t.getVersion());

					otherXBRLMeta.setMetadataInfo(metaDto);

					otherXBRLMeta.setOperation(MetadataUpdateDto.OPERATIONS.DELETE);

					meta.getData().add(otherXBRLMeta);
				}
			});
			res.setData(meta.getData());
			return res;
		});
	}

	/**
	 * Core versions are compared as they come, while shell versions get ".0" appended when
	 * missing. Each distinct version found in the signatories or user-status tables is deleted
	 * only when it is absent from both lists. Example: the stored "5.1.0" is kept when the shell
	 * lists "5.1". The repository calls run synchronously every time the list is built.
	 */
	public void clearSignatoriesAndUserMetaStatus(XbrlTaxonomyInfoDto[] metadataFromXBRLCore, List<MetadataUpdateDto> metadataFromShell) {
		List<String> metaVersionsFromXBRLCore = Arrays.stream(metadataFromXBRLCore)
				.map(XbrlTaxonomyInfoDto::getVersion)
				.collect(Collectors.toList());

		List<String> metaVersionsFromShell = metadataFromShell.stream()
				.map(data -> data.getMetadataInfo().getVersion())
				.map(version -> !version.endsWith(XBRL_TAXONPMY_VERSION_SUFFIX) ? version + XBRL_TAXONPMY_VERSION_SUFFIX : version)
				.collect(Collectors.toList());

		List<String> versionsFromSignatories = signatoriesRepository.findAll().stream()
				.map(Signatories::getVersion)
				.distinct()
				.collect(Collectors.toList());

		List<String> versionsFromUserMetaStatus = userStatusMetaRepository.findAll().stream()
				.map(UserStatusMetaDto::getVersion)
				.distinct()
				.collect(Collectors.toList());

		// The union of both tables, so a version found in both is deleted only once.
		List<String> versionsfromDbList = Stream.concat(versionsFromSignatories.stream(), versionsFromUserMetaStatus.stream())
				.distinct()
				.collect(Collectors.toList());

		for (String version: versionsfromDbList) {
			if (!metaVersionsFromXBRLCore.contains(version) && !metaVersionsFromShell.contains(version)) {
				log.info("Версия метаданных {} удалена из оболочки и ядра. Подписанты и доступы к типам документов будут удалены", version);
				reportReestrServiceImpl.deleteSignatoriesAndUserMetaStatus(version);
			}
		}
	}

	private <T> T deserializeUpdateInfo(File xmlFile, Class<T> infoClass) throws JAXBException
	{

		return CommonTools.deserializeToObject(xmlFile, infoClass);
	}

	/**
	 * Зарегистрировать свзяь версия метаданных - идент что вернул XBRL-Core
	 *
	 * @param metadataVersion - версия метаданных
	 * @param taxonomyId - идент метаданных (НЕ версия)
	 */
	private void registerMetadata(String metadataVersion, String taxonomyId)
	{
		// The hash of the taxonomy version is kept in num so that unregisterTaxonomy can find the
		// row by that number alone.
		KeyValue keyValue = new KeyValue();
		keyValue.setKey(METATAXONOMY_PREFIX.concat(metadataVersion));
		keyValue.setStringVal(taxonomyId);
		keyValue.setNum((long) taxonomyId.hashCode());
		keyValue.setFlActive((byte) 1);

		dbProcessor.saveKeyValue(keyValue);
	}

	/**
	 * Удалить связь версия метаданных - идент что вернул XBRL-Core
	 *
	 * @param taxonomyId - ид метаданных (НЕ версия)
	 */
	private void unregisterTaxonomy(String taxonomyId)
	{
		// Selects the rows with the same hash under the link prefix and deletes them by key;
		// nothing happens when none match.
		List<KeyValue> kvList = keyValueRepo.selectByNum( (long) taxonomyId.hashCode(), METATAXONOMY_PREFIX);
		if (!kvList.isEmpty())
		{
			keyValueRepo.deleteByKeys(kvList.stream().map(kv -> kv.getKey()).collect(Collectors.toList()).toArray(new String[0]));
		}
	}

	/**
	 * Проверка связи версии метаданных с таксономией не выполняется
	 *
	 * @param metadataVersion - версия метаданных
	 * @return всегда false
	 */
	private boolean isMetadataTaxonomyOn(String metadataVersion)
	{
		return false;
	}

	/**
	 * The stream closes once loadInternal has returned, after it has been copied to a temp file.
	 * Exceptions thrown while building the pipeline (I/O, extraction, XML or a rejected path)
	 * become a Result with code 1. Errors raised later inside the returned Mono are not caught
	 * here.
	 */
	@Override
	public Mono<Result> loadMetadaToXbrlCore(File file) {
		try {
			try (InputStream is = new FileInputStream(file)) {
				return loadInternal(file, is);
			}
		} catch (Exception e) {
			log.error("Ошибка загрузки метаданных в ядро", e);
			return Mono.just(new Result(1, e.getMessage(), null));
		}
	}

	private Mono<Result> loadInternal(File file, InputStream is) throws Exception {
		log.info("Получен файл метаданных {}", file.getName());
		File dir = new File("meta");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The upload is copied to a temp file because extraction works on a path.
		Path tmpMeta = Files.createTempFile("conv_meta", "tmp");
		FileUtils.copyInputStreamToFile(is, tmpMeta.toFile());
		Path tmpDir = Files.createTempDirectory("tmp");

		// Распаковка 7z-архива из tmpMeta во временный каталог
		try {
			// On failure the partly filled directory is removed and the error rethrown; the temp
			// archive is deleted either way.
			CommonTools.extractTo7z(tmpMeta, tmpDir);
		} catch (Exception e) {
			FileUtils.deleteQuietly(tmpDir.toFile());
			throw e;
		} finally {
			Files.deleteIfExists(tmpMeta);
		}

		// Получим информацию об архиве метаданных
		MetadataInfoDto metaInfo = deserializeUpdateInfo(Path.of(tmpDir.toAbsolutePath().toString(), "metadata-info.xml").toFile(), MetadataInfoDto.class);
		log.info("Извлечена таксономия {}", metaInfo.getArchive());
		// Archive names that resolve outside the temp directory, or to the directory itself, are
		// rejected before upload.
		Path path = resolveInside(tmpDir, metaInfo.getArchive());
		// Каталог с xsd файлами в tmpdir
		Path srcXsdPath = Path.of(tmpDir.toAbsolutePath().toString(), XSD_HOME);
		String version;
		// Example: "5.2" becomes "5.2.0", while "5.2.0" is left as is, matching the core's naming.
		if (metaInfo.getVersion().endsWith(XBRL_TAXONPMY_VERSION_SUFFIX)) {
			version = metaInfo.getVersion();
		} else {
			version = metaInfo.getVersion() + XBRL_TAXONPMY_VERSION_SUFFIX;
		}
		log.info("Распаковка архива метаданных версии {}", version);
		// The target is xsd/<version> relative to the working directory. If mkdirs fails this is
		// only logged, and each later move then yields an error Result.
		Path dstXsdPath = resolveInside(Path.of(XSD_HOME), version);
		if (!dstXsdPath.toFile().exists()) {
			boolean isSuccess = dstXsdPath.toFile().mkdirs();
			if (!isSuccess) {
				log.error("Ошибка создания каталогов: {}", dstXsdPath.toFile().toString());
			}
		}
		// Все xsd хранятся в XSD_HOME внутри директории по версии таксономии

		List<Mono<Result>> xsdList = new ArrayList<>();
		if (srcXsdPath.toFile().exists()) {
			log.info("Найдены xsd-схемы");
			// Walks recursively and takes only .zip files. Each file is moved (replacing an
			// existing one) during collect, but its upload runs only when the Mono is subscribed.
			try (Stream<Path> files = Files.walk(srcXsdPath)) {
				xsdList = files.filter(p -> p.toFile().isFile() && p.toFile().getName().endsWith(".zip"))
						.map(p -> {
							try {
								Path newMovedFile = Files.move(p, Path.of(dstXsdPath.toAbsolutePath().toString(), p.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
								return loadFileToXBRLCore(newMovedFile, "api/Taxonomy/Register", false);
							} catch (IOException e) {
								// A failed move becomes an error Result for that package instead
								// of aborting the whole load.
								return Mono.just(new Result(1, "Ошибка загрузки пакета XSD: " + p.getFileName().toString()));
							}
						}).collect(Collectors.toList());
			}
		} else {
			log.info("xsd-схемы отсутствуют в {}", srcXsdPath.toString());
		}
		// concat runs the xsd uploads one after another in order and joins their messages, each
		// preceded by a space: two messages A and B give " A B". No packages give "".
		Mono<String> xsdResultText =  Flux.concat(xsdList)
				.map(r -> r.getMessage())
				.collect(StringBuilder::new, (sb, str) -> sb.append(" " +  str))
				.map(StringBuilder::toString);
		// The main archive is uploaded with isTaxonomy true. On code 0 its data is cast to the
		// taxonomy DTO that loadFileToXBRLCore passes along as the result data.
		Mono<Result> xbrlResult = loadFileToXBRLCore(path, "api/Taxonomy/Register", true)
				.doOnNext(r -> {
					// Связываем версию метаданных с таксономией XBRL-Core
					if (r.getResultCode() == 0) {
						XbrlTaxonomyInfoDto taxInfo = (XbrlTaxonomyInfoDto) r.getData();
						try {
							registerMetadata(metaInfo.getDateVersion(), taxInfo.getVersion());
							// The temp directory is also removed in doFinally below, so it is
							// cleaned up whatever the upload's outcome.
							FileUtils.deleteDirectory(tmpDir.toFile());
						} catch (IOException e) {
							log.error("Ошибка удаления временного каталога: {}", tmpDir.toFile().toString());
						}
						log.info("Регистрация таксономии: {}", taxInfo.getVersion());
					}

				})
				.doFinally(signal -> FileUtils.deleteQuietly(tmpDir.toFile()))
				.subscribeOn(Schedulers.boundedElastic())
				.cache();

		// The entry points are saved once both sides finish, whatever the result code. The xsd
		// messages are appended only when non-empty.
		return Mono.zip(xbrlResult, xsdResultText)
				.map(c -> {
					Result result = c.getT1();
					String xsdText = c.getT2();
					log.info("Результат загрузки xsd-схем: {}", "" + xsdText);
					// сохранение информации о точках входа загруженных метаданных
					reportReestrServiceImpl.saveEntryPointsExtended(version);
					if (!StringUtils.isEmpty(xsdText)) {
						result.setMessage(result.getMessage() + " " + xsdText);
					}
					return result;
				});

	}

	/**
	 * Example: with the base /tmp/x, "../y" normalizes to /tmp/y and is rejected. An empty name
	 * resolves to the base itself and is also rejected.
	 */
	private static Path resolveInside(Path base, String name) throws IOException {
		Path baseAbs = base.toAbsolutePath().normalize();
		Path resolved = baseAbs.resolve(name).normalize();
		if (resolved.equals(baseAbs) || !resolved.startsWith(baseAbs)) {
			throw new IOException("Недопустимый путь: " + name);
		}
		return resolved;
	}

	/**
	 * Sends the file as the multipart part "taxonomy". On HTTP 200, taxonomy uploads read the body
	 * as the taxonomy DTO and xsd uploads read it as text. Any other status gives code 1 with the
	 * body text, or an empty Mono if the body is empty.
	 */
	public Mono<Result> loadFileToXBRLCore(Path path, String rest, boolean isTaxonomy) throws IOException {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("taxonomy",
				new FileSystemResource(path.toAbsolutePath().toString()));
		WebClient webClient = WebClient.create(webProperties.CORE_URL);
		Mono<Result> httpStatusMono =  webClient.post()
				.uri(rest)
				.contentType(MediaType.MULTIPART_FORM_DATA)
				.body(BodyInserters.fromMultipartData(body))
				.exchangeToMono(response -> {
					if (response.statusCode().equals(HttpStatus.OK)) {
						log.info("Успешная загрузка POST {}", path.getFileName().toString());
						if (isTaxonomy) {
							return response.bodyToMono(XbrlTaxonomyInfoDto.class)
									.flatMap(s -> logger.buildSingleResultReactive(ConveyorActions.TAXONOMY_TURN_ON,
											isTaxonomy ? "Включены метаданные: " + s.getVersion() : "Загружен пакет XSD " + path.getFileName().toString(), s));
						} else {
							return response.bodyToMono(String.class)
									.flatMap(s -> logger.buildSingleResultReactive(ConveyorActions.TAXONOMY_TURN_ON,
											"Загружен пакет XSD " + path.getFileName().toString(), s));
						}
					} else {
						log.error("Ошибка загрузки " + response.statusCode());
						return response.bodyToMono(String.class)
								.map(s -> new Result(1, s));
					}
				});
		return httpStatusMono;
	}

	@Override
	public Mono<Result> deleteMetadata(String version) {
		// The core expects the suffixed id, so "5.2" is sent as "5.2.0"; the log message keeps the
		// version as given.
		String ver = version.endsWith(XBRL_TAXONPMY_VERSION_SUFFIX) ? version : version + XBRL_TAXONPMY_VERSION_SUFFIX;
		return WebClient.create(webProperties.CORE_URL)
				.get().uri(uriBuilder -> uriBuilder.path("api/Taxonomy/Delete")
						.queryParam("taxonomyId", ver)
						.build())
				.exchangeToMono(cr -> {
					if (cr.statusCode().equals(HttpStatus.OK)) {
						// удалить из key-value связь версия метаданных <-> ИД таксономии
						unregisterTaxonomy(ver);
						return logger.buildSingleResultReactive(ConveyorActions.TAXONOMY_TURN_OFF,
								"Отключены метаданные: " + version);
					} else {
						return Mono.just(new Result(1, "Ошибка отключения метаданных"));
					}
				});
	}

	@Override
	public Mono<String> getTaxonomyList() {
		// Returns the core's raw response text without checking the status.
		return WebClient.create(webProperties.CORE_URL)
				.get().uri(uriBuilder -> uriBuilder.path("api/Taxonomy/List")
						.build())
				.exchangeToMono(cr ->
						cr.bodyToMono(String.class));
	}

	@Override
	public Mono<String> getExtendedEntryPointList(String taxonomyId) {
		return WebClient.create(webProperties.CORE_URL)
				.get().uri(uriBuilder -> uriBuilder.path("api/Taxonomy/EntryPointExtended")
						.queryParam("taxonomyId", taxonomyId)
						.build())
				.exchangeToMono(cr ->
						cr.bodyToMono(String.class));
	}

	@Override
	public String getPcRouteByTaxonomy(String version) {
		// A trailing ".0" is cut off at its last occurrence, so "5.2.0" gives the key
		// "taxonomy-pcroute.5.2". The first matching row's value is returned, or null when there
		// is none.
		String keyVersion = TAXONOMY_ROUTE_PREFIX + (version.endsWith(XBRL_TAXONPMY_VERSION_SUFFIX) ? version.substring(0, version.lastIndexOf(XBRL_TAXONPMY_VERSION_SUFFIX)) : version);
		List<KeyValue> kvList = keyValueRepo.selectByKeys(keyVersion);
		if (!kvList.isEmpty()) {
			return kvList.get(0).getStringVal();
		}
		return null;
	}
}
