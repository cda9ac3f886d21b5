/*
 * Spring service that manages NSI reference directories: it loads them from uploaded zip archives,
 * reads and edits their rows, and deletes them. Loading runs a fixed chain inside loadNsi: store
 * the upload, check it is a zip, unzip it into the NSI tmp folder, check that spr_info.xml exists,
 * validate it against an XSD, unmarshal it, check the listed files, then let loadingLogic pick a
 * storage branch from the registry record found by ouid. The tmp folder is state shared between
 * steps: createNsiDataTable reads schema.xsd and parseAndSaveData reads data.xml from it, so they
 * only work after the unzip and before the folder is cleaned. Most public methods report through
 * Result, with 0 on success and 1 on failure. The logging methods group their events under the
 * operId returned by beginAction and close it with endAction.
 */
package ru.ixravik.uc.uccontainer.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.exception.FileExtensionNotSupportExeption;
import ru.ixravik.uc.uccontainer.exception.FileNameIsEmptyException;
import ru.ixravik.uc.uccontainer.exception.FileStorageException;
import ru.ixravik.uc.uccontainer.model.db.Nsi;
import ru.ixravik.uc.uccontainer.model.db.NsiCol;
import ru.ixravik.uc.uccontainer.model.dto.KlikoDataDto;
import ru.ixravik.uc.uccontainer.model.dto.LoadedNsiDto;
import ru.ixravik.uc.uccontainer.model.dto.NsiDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.SprColumnDto;
import ru.ixravik.uc.uccontainer.model.dto.SprDataDto;
import ru.ixravik.uc.uccontainer.model.xml.nsi.Column;
import ru.ixravik.uc.uccontainer.model.xml.nsi.SprInfo;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.repo.nsi.NsiColRepo;
import ru.ixravik.uc.uccontainer.repo.nsi.NsiDataRepo;
import ru.ixravik.uc.uccontainer.repo.nsi.NsiRepo;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.DatabaseUtil;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;
import ru.ixravik.uc.uccontainer.utils.Parser;
import ru.ixravik.uc.uccontainer.utils.Schema;
import ru.ixravik.uc.uccontainer.utils.XmlSerializer;
import ru.ixravik.uc.uccontainer.web.PluginClient;

/**
 * Spring bean whose only fields are the injected collaborators; everything else it works with
 * lives in the database and in the two configured folders.
 */
@Service
public class NsiServiceImpl implements NsiService {

    private static final Logger log = LoggerFactory.getLogger(NsiServiceImpl.class);

    /**
     * Each message constant is passed both to endAction and to the returned Result, so the action
     * log and the caller see the same text.
     */
    private static final String ARCH_ERROR = "Ошибка при разархивации.";
    private static final String COULD_NOT_STORE_SPR_FILE = "Не удалось загрузить архив справочника.";
    private static final String FILE_NAME_IS_EMPTY = "Имя файла не может быть пустым.";
    private static final String NSI_DATA_NOT_LOADED = "Ошибка загрузки данных справочника";
    private static final String COMPLECT_NOT_VALID = "Контроль комплектности архива справочника не пройден.";
    private static final String SPR_INFO_XML_NOT_FOUND = " Файл с технологической информацией spr_info .xml не найден.";
    /**
     * Only unmarshallingSprInfoXml uses this constant; the existence and XSD checks spell the file
     * name out inline, so a rename must change all three.
     */
    private static final String SPR_INFO_XML = "spr_info.xml";
    private static final String SPR_INFO_XML_NOT_VALID = "В архиве справочника обнаружен не валидный файл spr_info .xml";
    private static final String UNSUPPORTED_EXTENSION = "Несовместимое расширение файла. Поддерживается только архив .zip";

    /**
     * Repositories for, in turn, the registry row of each directory version, its column
     * descriptions and the rows in its data table.
     */
    private NsiRepo nsiRepo;
    private NsiColRepo nsiColRepo;
    private NsiDataRepo nsiDataRepo;

    private ConfigProperties configProperties;
    private FileStorageService fileStorageService;
    /**
     * Used only to run the DDL that createNsiDataTable generates.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Checks, drops, clears and describes data tables, always in the Schema.UNCL_NSI schema.
     */
    private DatabaseUtil databaseUtil;

    private ModelMapper modelMapper;

    private LoggerAPIService loggerAPIService;

    /**
     * Together with pluginsRegister, used only by getNsisLoadedInPlugins to query each installed
     * plugin.
     */
    private PluginClient pluginClient;
    private PluginsRegister pluginsRegister;

    /**
     * Constructor injection; every collaborator is assigned once here.
     */
    @Autowired
    public NsiServiceImpl(NsiRepo nsiRepo,
                          NsiColRepo nsiColRepo,
                          NsiDataRepo nsiDataRepo,
                          ConfigProperties configProperties,
                          FileStorageService fileStorageService,
                          JdbcTemplate jdbcTemplate,
                          DatabaseUtil databaseUtil,
                          ModelMapper modelMapper,
                          LoggerAPIService loggerAPIService,
                          PluginClient pluginClient,
                          PluginsRegister pluginsRegister) {
        this.nsiRepo = nsiRepo;
        this.nsiColRepo = nsiColRepo;
        this.nsiDataRepo = nsiDataRepo;
        this.configProperties = configProperties;
        this.fileStorageService = fileStorageService;
        this.jdbcTemplate = jdbcTemplate;
        this.databaseUtil = databaseUtil;
        this.modelMapper = modelMapper;
        this.loggerAPIService = loggerAPIService;
        this.pluginClient = pluginClient;
        this.pluginsRegister = pluginsRegister;
    }

    /**
     * Each early exit ends the action with ACTION_ERROR and returns code 1. Only the full chain
     * reaching the end returns code 0 with an NsiDto built from the loaded record.
     */
    @Override
    public Result loadNsi(MultipartFile pluginZip) {

        // operId links every logEvent of this upload to one action, and each return path below
        // closes it with endAction.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_LOAD_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());

        // очистить папки для хранения загруженного архива справочника uploadsDir
        // и содержание архива spr tmpDir
        cleanUploadAndTmpSprFolder();

        // Declared outside the try so that nsiDto, assigned as the try's last step, can be
        // returned after the catch blocks.
        Path filePath;
        NsiDto nsiDto;

        try {
            // загрузка архива из формы
            filePath = fileStorageService.storeSprArch(pluginZip);

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Прием и размещение архива справочника", EventStates.EXECUTED.Id());

            // проверка расширения
            MyFileUtils.checkArchFile(filePath.getFileName().toString());

            // разархивация архива, передача распакованнного содержимого в tmpDir
            try {
                // Later steps build paths by appending a file name straight onto getNsiTmpPath(),
                // so the configured path must end with a separator for them to land inside this
                // folder.
                MyFileUtils.unzipToDir(filePath.toString(), this.configProperties.getNsiTmpPath());

                loggerAPIService.logEvent(operId, this.getClass().getName(), "Разархивация .zip архива", EventStates.EXECUTED.Id());
            } catch (IOException e) {
                log.error(e.toString());
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Разархивация .zip архива выполнена с ошибкой:" + e.getLocalizedMessage(), EventStates.ACTION_ERROR.Id());
                cleanUploadAndTmpSprFolder();
                loggerAPIService.endAction(operId, ARCH_ERROR, ActionStates.ACTION_ERROR.Id());

                return new Result(1, ARCH_ERROR);
            }

            // проверка наличия в содержимом архива файла spr_info.xml
            boolean isCheckSprInfoXmlExists = this.checkSprInfoXmlExists();
            if (!isCheckSprInfoXmlExists) {
                cleanUploadAndTmpSprFolder();
                loggerAPIService.endAction(operId, COMPLECT_NOT_VALID + SPR_INFO_XML_NOT_FOUND, ActionStates.ACTION_ERROR.Id());

                return new Result(1, COMPLECT_NOT_VALID + SPR_INFO_XML_NOT_FOUND);
            }

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Контроль комплектности архива справочника", EventStates.EXECUTED.Id());

            // сверка структуры файла spr_info.xml со схемой spr_info.xsd
            boolean isValidateSprInfoXml2 = this.validateSprInfoXml2();
            if (!isValidateSprInfoXml2) {
                cleanUploadAndTmpSprFolder();

                loggerAPIService.endAction(operId, SPR_INFO_XML_NOT_VALID, ActionStates.ACTION_ERROR.Id());

                return new Result(1, SPR_INFO_XML_NOT_VALID);
            }

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Контроль на валидность spr_info.xml", EventStates.EXECUTED.Id());

            // чтение spr_info.xml в объект SprInfo
            SprInfo sprInfoLoading = this.unmarshallingSprInfoXml();
            if (sprInfoLoading == null) {
                loggerAPIService.endAction(operId, "Ошибка чтения spr_info.xml", ActionStates.ACTION_ERROR.Id());

                return new Result(1, "Ошибка на стороне сервера. Обратитесь к администратору.");
            }

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Чтение spr_info.xml", EventStates.EXECUTED.Id());

            log.info(sprInfoLoading.toString());
            // проверка complects
            List<String> complects = sprInfoLoading.getComplects();
            if (!checkComplect(complects)) {
                loggerAPIService.endAction(operId, "Контроль комплектности архива справочника не пройден.", ActionStates.ACTION_ERROR.Id());
                // Here COMPLECT_NOT_VALID is the third constructor argument and the message is
                // empty, unlike the other failures in this method.
                return new Result(1, "", COMPLECT_NOT_VALID);
            }

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Контроль комплектности по разделу <complects>", EventStates.EXECUTED.Id());

            // алгоритм загрузки справочника
            Nsi nsiLoading = convertSprInfo2Nsi(sprInfoLoading, pluginZip.getOriginalFilename());
            // loadingLogic returns false when no branch fits the registry state; SQLException from
            // its data loading goes to the catch block below.
            if (!loadingLogic(nsiLoading, sprInfoLoading.getColumns().getColumn(), operId)) {
                loggerAPIService.endAction(operId, "Алгоритм загрузки справочниика: такой вариант загрузки справочника не предусмотрен.", ActionStates.ACTION_ERROR.Id());

                return new Result(1, "Такой вариант загрузки справочника не предусмотрен!");
            }
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Контроль алгоритма загрузки справочниика", EventStates.EXECUTED.Id());

            // Built only after loadingLogic succeeds; loadNsi returns it as the data of the
            // successful Result.
            nsiDto = convertNsiToDto(nsiLoading);
        } catch (FileExtensionNotSupportExeption e) {
            cleanUploadAndTmpSprFolder();
            loggerAPIService.endAction(operId, UNSUPPORTED_EXTENSION, ActionStates.ACTION_ERROR.Id());
            return new Result(1, UNSUPPORTED_EXTENSION);
        } catch (FileStorageException e) {
            cleanUploadAndTmpSprFolder();
            loggerAPIService.endAction(operId, COULD_NOT_STORE_SPR_FILE, ActionStates.ACTION_ERROR.Id());
            return new Result(1, COULD_NOT_STORE_SPR_FILE);
        } catch (FileNameIsEmptyException e) {
            cleanUploadAndTmpSprFolder();
            loggerAPIService.endAction(operId, FILE_NAME_IS_EMPTY, ActionStates.ACTION_ERROR.Id());
            return new Result(1, FILE_NAME_IS_EMPTY);
        } catch (SQLException e) {
            cleanUploadAndTmpSprFolder();
            loggerAPIService.endAction(operId, "SQL-Ошибка во время выполнения операции", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "");
        }

        // Reached only when every check and the chosen loading branch have finished.
        loggerAPIService.endAction(operId, "Загрузка справочника выполнена успешно", ActionStates.EXECUTED.Id());
        return new Result(0, "", nsiDto);
    }

    // алгоритм загрузки справочника
    public boolean loadingLogic(Nsi nsiLoading, Column[] columns, long operId) throws SQLException {
        boolean result = true;
        // сначала обращаемся в БД, выбираем тот справочник, который относится к тому же справочнику ouid
        // если такой справочник найден, то далее сравниваем с ним

        Nsi lastNsiRecord = nsiRepo.findByOuid(nsiLoading.getOuid());

        // No earlier version is registered: the directory gets a fresh table, registry row, column
        // list and data.
        if (lastNsiRecord == null) {
            log.info("------------ загрузка нового исторического справочника ------------");

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка нового исторического справочника", EventStates.EXECUTED.Id());

            // если таблица для хранения данных справочника уже существует, то удаляем эту таблицу
            if (databaseUtil.isTableExist(nsiLoading.getTblName(), Schema.UNCL_NSI)) {
                log.info("таблица существует");
                databaseUtil.dropTable(nsiLoading.getTblName(), Schema.UNCL_NSI);
            }

            // создание таблицы для хранения данных справочника
            log.info("создание таблицы для хранения справочника");
            // The table name comes from the generated script, not from nsiLoading; the code
            // assumes both give the same tblName.
            createNsiDataTable();

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Создание таблицы для хранения справочника", EventStates.EXECUTED.Id());

            // сохранение записи о справочнике в NSI таблицу
            Long sprId = nsiRepo.insert(nsiLoading);

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о справочнике", EventStates.EXECUTED.Id());

            // сохранение данных о колонках справочника
            saveNsiColumns(columns, sprId);

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о колонках справочника", EventStates.EXECUTED.Id());

            // парсинг data.xml и заполнение созданной таблицы
            parseAndSaveData(nsiLoading.getTblName(), sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка данных справочника в созданную таблицу", EventStates.EXECUTED.Id());
        }
        // если новый справочник имеет такие же ouid, date_start, date_schema,
        // то перезаписываем колонки и данные существующей записи
        else if ((nsiLoading.getDateSchema().equals(lastNsiRecord.getDateSchema()))
                && (nsiLoading.getDateStart().equals(lastNsiRecord.getDateStart()))) {
            log.info("------------ повторная загрузка справочника ------------");

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Повторная загрузка справочника", EventStates.EXECUTED.Id());

            // The old record's id and table name are reused, so the fields read from the new
            // spr_info are not written back to the registry in this branch.
            Long id = lastNsiRecord.getId();
            String table = lastNsiRecord.getTblName();

            // очистка инфорацию о колонках справочника
            nsiColRepo.deleteByToIdNsi(id);

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Очистка информацию о колонках справочника", EventStates.EXECUTED.Id());

            // очистка таблицы
            databaseUtil.deleteAllFromTable(table, Schema.UNCL_NSI);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Очистка таблицы с данными", EventStates.EXECUTED.Id());

            // сохранение всех данных о колонках справочника заново
            saveNsiColumns(columns, id);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о колонках справочника", EventStates.EXECUTED.Id());

            // парсинг данных из XML и сохранение в БД
            parseAndSaveData(table, id);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка данных справочника в старую таблицу", EventStates.EXECUTED.Id());
        }
        // если новый справочник имеет таку же date_schema но более поздний date_start
        else if ((Boolean.TRUE.equals(nsiLoading.getHistoricity()))
                && (nsiLoading.getDateSchema().equals(lastNsiRecord.getDateSchema()))
                && (nsiLoading.getDateStart().isAfter(lastNsiRecord.getDateStart()))) {
            log.info("------------ новый date_start загрузка исторического справочника ------------ ");

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Новый date_start загрузка исторического справочника", EventStates.EXECUTED.Id());

            // сохранение справочника в нси таблицу
            Long sprId = nsiRepo.insert(nsiLoading);

            // очистка инфорацию о колонках справочника
            nsiColRepo.deleteByToIdNsi(lastNsiRecord.getId());

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Очистка информацию о колонках справочника", EventStates.EXECUTED.Id());

            // очистка таблицы
            databaseUtil.deleteAllFromTable(lastNsiRecord.getTblName(), Schema.UNCL_NSI);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Очистка таблицы с данными", EventStates.EXECUTED.Id());

            // сохранение всех данных о колонках справочника заново
            saveNsiColumns(columns, sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о колонках справочника", EventStates.EXECUTED.Id());

            // парсинг данных из XML и сохранение в БД
            parseAndSaveData(lastNsiRecord.getTblName(), sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка данных справочника в старую таблицу", EventStates.EXECUTED.Id());
        }
        // если новый справочник имеет так же более поздний date_schema, то мы создаем новую таблицу, заносим новые данные
        else if ((Boolean.TRUE.equals(nsiLoading.getHistoricity()))
                && (nsiLoading.getDateSchema().isAfter(lastNsiRecord.getDateSchema()))
        && !(nsiLoading.getTblName().equals(lastNsiRecord.getTblName()))) {
            log.info("------------ новый date_schema загрузка исторического справочника ------------");

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Новая date_schema загрузка исторического справочника ", EventStates.EXECUTED.Id());

            // сохранение справочника в нси таблицу
            Long sprId = nsiRepo.insert(nsiLoading);

            // сохранение всех данных о колонках справочника заново
            saveNsiColumns(columns, sprId);

            log.info("создание таблицы для хранения новой версии справочника");
            // Run after the registry and column inserts, unlike the first branch; the table comes
            // from the freshly unzipped schema.xsd.
            createNsiDataTable();
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Создание таблицы для хранения новой версии справочника", EventStates.EXECUTED.Id());

            // парсинг данных из XML и сохранение в БД
            parseAndSaveData(nsiLoading.getTblName(), sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка данных справочника в новую таблицу", EventStates.EXECUTED.Id());
        } else if ((Boolean.FALSE.equals(nsiLoading.getHistoricity()))
                && (nsiLoading.getDateSchema().equals(lastNsiRecord.getDateSchema()))
                && (nsiLoading.getDateStart().isAfter(lastNsiRecord.getDateStart()))) {
            log.info("------------ новый date_start загрузка неисторического справочника ------------");

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Новый date_start загрузка неисторического справочника", EventStates.EXECUTED.Id());

            // сохранение справочника в нси таблицу
            Long sprId = nsiRepo.insert(nsiLoading);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о справочнике", EventStates.EXECUTED.Id());
            // сохранение всех данных о колонках справочника заново
            saveNsiColumns(columns, sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о колонках справочника", EventStates.EXECUTED.Id());
            // парсинг данных из XML и сохранение в БД
            parseAndSaveData(lastNsiRecord.getTblName(), sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка данных справочника в старую таблицу", EventStates.EXECUTED.Id());
        } else if ((Boolean.FALSE.equals(nsiLoading.getHistoricity()))
                && (nsiLoading.getDateSchema().isAfter(lastNsiRecord.getDateSchema()))
                && !(nsiLoading.getTblName().equals(lastNsiRecord.getTblName()))) {
            log.info("------------ новый date_schema загрузка неисторического справочника ------------");

            loggerAPIService.logEvent(operId, this.getClass().getName(), "Новый date_start загрузка неисторического справочника", EventStates.EXECUTED.Id());

            // сохранение справочника в нси таблицу
            Long sprId = nsiRepo.insert(nsiLoading);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о справочнике", EventStates.EXECUTED.Id());
            // сохранение всех данных о колонках справочника заново
            saveNsiColumns(columns, sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Запись в реестр НСИ информации о колонках справочника", EventStates.EXECUTED.Id());

            log.info("создание таблицы для хранения новой версии справочника");
            createNsiDataTable();
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Создание таблицы для хранения новой версии справочника", EventStates.EXECUTED.Id());
            // парсинг данных из XML и сохранение в БД
            parseAndSaveData(nsiLoading.getTblName(), sprId);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Загрузка данных справочника в новую таблицу", EventStates.EXECUTED.Id());
        } else {
            log.info("такой вариант загрузки не рассмотрен!");
            result = false;
        }
        return result;
    }

    /**
     * Reads data.xml from the tmp folder into a list of row maps and saves them to table, tagged
     * with toNsiId. Both parse errors and a false return from saveData become SQLException with
     * NSI_DATA_NOT_LOADED, so loadNsi handles every failure here in its single SQLException
     * handler.
     */
    public void parseAndSaveData(String table, Long toNsiId) throws SQLException {
        List<Map<String, Object>> dataList;
        try {
            // парсинг XML с данными
            dataList = Parser.parseNsiDataXml(this.configProperties.getNsiTmpPath() + "data.xml");
        } catch (FileNotFoundException e) {
            log.error("файл с данными справочника не найден", e);
            throw new SQLException(NSI_DATA_NOT_LOADED, e);
        } catch (XMLStreamException e) {
            log.error("ошибка при парсинге", e);
            throw new SQLException(NSI_DATA_NOT_LOADED, e);
        }
        // A false return from saveData is treated as a failure; the rows it may already have
        // written are not removed here.
        if (!nsiDataRepo.saveData(dataList, table, toNsiId)) {
            throw new SQLException(NSI_DATA_NOT_LOADED);
        }
    }

    /**
     * Builds the CREATE TABLE script by applying the classpath stylesheet CreateSprTable.xslt to
     * schema.xsd in the tmp folder, then runs it. The table's name and columns therefore come only
     * from the unzipped schema.xsd.
     */
    public void createNsiDataTable() {
        // читаем XSLT-шаблон для генерации скрипта создания таблицы
        InputStream xslStream = null;
        try {
            xslStream = new ClassPathResource("CreateSprTable.xslt").getInputStream();
        } catch (IOException e) {
            log.error("ошибка при чтении CreateSprTable.xslt", e);
        }
        String xsdFile = this.configProperties.getNsiTmpPath() + "schema.xsd";
        String createTableScript = MyFileUtils.xsltTransform(xsdFile, xslStream);
        // closeQuietly also accepts a null stream, which is what remains when the stylesheet could
        // not be opened.
        IOUtils.closeQuietly(xslStream);

        // исполняем скрипт
        try {
            // Any failure here is logged as an attempt to create an existing table and not
            // rethrown, so callers carry on as if the table were ready.
            jdbcTemplate.execute(createTableScript);
        } catch (Exception e) {
            log.info("попытка создания существующей таблицы");
        }
        log.info(createTableScript);
    }


    @Override
    public void saveNsiColumns(Column[] columns, Long toIdNsi) {
        List<NsiCol> nsiColList = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            NsiCol nsiCol = new NsiCol();
            nsiCol.setToIdNsi(toIdNsi);
            nsiCol.setName(columns[i].getName());
            nsiCol.setNameRus(columns[i].getNameRus());
            nsiColList.add(nsiCol);
        }
        nsiColRepo.insertBatch(nsiColList);
    }

    @Override
    public Result getKlikoNsiData(Integer ouid, String sortColumn) {
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi == null) {
            return new Result(1, "Справочник не найден, ouid=" + ouid, null);
        }
        KlikoDataDto klikoDataDto = new KlikoDataDto();
        klikoDataDto.setKlikoMeta(this.databaseUtil.getExtMetaData(nsi.getTblName(), Schema.UNCL_NSI));
        klikoDataDto.setData(nsiDataRepo.findDataByTableName(nsi.getTblName(), "", sortColumn.toLowerCase(), "", null, null));
        return new Result(0, "", klikoDataDto);
    }

    @Override
    public Result getKlikoNsiMap(Integer ouid, String field, String respfield) {
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi == null) {
            return new Result(1, "Справочник не найден, ouid=" + ouid, null);
        }
        Map<String,String> mapVal = nsiDataRepo.getMapByTableName(nsi.getTblName(),field,respfield);
        return new Result(0, "", mapVal);
    }

    private NsiDto convertNsiToDto(Nsi nsi) {
        return modelMapper.map(nsi, NsiDto.class);
    }

    /**
     * modelMapper copies the matching properties. The complects list, which Nsi holds as one
     * string, is joined with a trailing separator: ["data.xml", "schema.xsd"] becomes
     * "data.xml;schema.xsd;", and an empty list gives "".
     */
    public Nsi convertSprInfo2Nsi(SprInfo sprInfo, String zipName) {
        Nsi nsi = modelMapper.map(sprInfo, Nsi.class);
        StringBuilder stb = new StringBuilder();
        List<String> complects = sprInfo.getComplects();
        for (int i = 0; i < complects.size(); i++) {
            stb.append(complects.get(i)).append(";");
        }
        nsi.setComplects(stb.toString());
        nsi.setZipName(zipName);
        return nsi;
    }

    /**
     * Every listed name is resolved against the tmp folder, and the first missing file returns
     * false. A null or empty list returns true, so an archive that lists no complects passes this
     * check.
     */
    public boolean checkComplect(List<String> complects) {
        if (complects != null) {
            for (int i = 0; i < complects.size(); i++) {
                String file = this.configProperties.getNsiTmpPath() + complects.get(i);
                log.info("checking complect: " + file);
                if (!Files.exists(Paths.get(file))) return false;
            }
        }

        return true;
    }

    // список справочников НСИ с фильтрацией
    @Override
    public Result getNsis(String nameRus, Date dateStart, String reportForm, Date dateSchema, String readOnly,
                          String historicity, String[] categories) {

        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_LIST_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());


        List<NsiDto> nsiDtoList = nsiRepo.findAllSearch(nameRus, dateStart, reportForm, dateSchema, readOnly,
                historicity, categories);

        loggerAPIService.endAction(operId, "Список из НСИ успешно получен.", ActionStates.EXECUTED.Id());

        return new Result(0, "", nsiDtoList);
    }

    @Override
    public Result getNsisLoadedInPlugins(String nameRus, Date dateStart, String reportForm, Date dateSchema,
                                         String readOnly, String historicity, String[] categories) {
        List<LoadedNsiDto> allNsis = new ArrayList<>();

        // получаем список всех установленных плагинов
        List<Plugin> plugins = this.pluginsRegister.getInstalledPlugins();

        for (int i = 0; i < plugins.size(); i++) {
            Result getPluginsNsisResult = this.pluginClient.getLoadedNsis(plugins.get(i));
            if (getPluginsNsisResult.getResultCode() == 0) {
                // Unchecked cast: the data of a successful plugin result is used as a List of
                // LoadedNsiDto.
                List<LoadedNsiDto> list = (List<LoadedNsiDto>) getPluginsNsisResult.getData();
                allNsis.addAll(list);
            }
        }

        return new Result(0, null, allNsis);
    }

    @Override
    public Result getNsiInfo(Integer ouid) {
        Nsi nsi = nsiRepo.findByOuid(ouid);
        return new Result(0, "", nsi);
    }

    private SprColumnDto convertNsiColToSprColumnDto(NsiCol nsiCol) {
        return modelMapper.map(nsiCol, SprColumnDto.class);
    }

    @Override
    public Result getNsiData(Integer ouid, String searchObjects, String sortColumns, String sortValue,
                             Integer pageIndex, Integer pageSize) {
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi == null) {
            return new Result(1, "Справочник не найден, ouid=" + ouid, null);
        }

        List<NsiCol> nsiColList = nsiColRepo.findByToIdNsi(nsi.getId());
        List<SprColumnDto> columns = new ArrayList<>();
        Map<String,String> colTypes = this.databaseUtil.getColumnTypes(nsi.getTblName(), Schema.UNCL_NSI);
        for (int i = 0; i < nsiColList.size(); i++) {
            SprColumnDto sprColumnDto = convertNsiColToSprColumnDto(nsiColList.get(i));
            sprColumnDto.setType(colTypes.get(sprColumnDto.getName()));
            columns.add(sprColumnDto);
        }

        List<Map<String, Object>> data = nsiDataRepo.findDataByTableName(nsi.getTblName(), searchObjects,
                sortColumns, sortValue, pageIndex, pageSize);
        // The count uses the same searchObjects but no paging, so it gives the total for the
        // pager, not the size of this page.
        Integer dataCount = nsiDataRepo.getDataCount(nsi.getTblName(), searchObjects);

        SprDataDto sprDataDto = new SprDataDto(columns, data, dataCount);

        return new Result(0, "", sprDataDto);
    }

    @Override
    public Result nsiDataFromQuery(String query, Integer toIdNsi) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_GET_LIST_DATA_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());

        Nsi nsi = nsiRepo.findById((long) toIdNsi);
        if (nsi != null) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник:" + nsi.getNameRus(), EventStates.EXECUTED.Id());

            if (Boolean.FALSE.equals(nsi.getHistoricity())) {
                if (query.toLowerCase().contains("where")) {
                    query = query + " and to_id_nsi=" + toIdNsi;
                } else {
                    query = query + " where to_id_nsi=" + toIdNsi;
                }
            }

            // The final query text is written to the action log with WARNING state before it runs.
            loggerAPIService.logEvent(operId, this.getClass().getName(), query, ActionStates.WARNING.Id());
            List<Map<String, Object>> data;
            data = nsiDataRepo.getDataByQuery(query);

            loggerAPIService.endAction(operId, "Выдано содержимое справочника по sql запросу", ActionStates.EXECUTED.Id());
            return new Result(0, "", data);
        } else {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник не найден, id=" + toIdNsi, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Справочник не найден, id=" + toIdNsi, ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Справочник не найден, ouid=" + toIdNsi, null);
        }
    }

    @Override
    public Result deleteNsis(Long[] ids) {

        long operId = loggerAPIService.beginAction(ShellAction.SHL_DEL_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());


        int count = 0;

        for (int i = 0; i < ids.length; i++) {
            Nsi nsi = nsiRepo.findById(ids[i]);
            if (nsi != null) {
                int rows;
                // проверяем является ли справочник исторической версией
                if (nsi.getHistoricity().equals(Boolean.TRUE)) {
                    rows = deleteHistoricalNsi(nsi);
                    loggerAPIService.logEvent(operId, this.getClass().getName(), "удален исторический НСИ " + nsi.getNameRus(), EventStates.EXECUTED.Id());
                } else {
                    rows = deleteNoHistoricalNsi(nsi);
                    loggerAPIService.logEvent(operId, this.getClass().getName(), "удален неисторический НСИ " + nsi.getNameRus(), EventStates.EXECUTED.Id());
                }
                count += rows;

            } else {
                loggerAPIService.logEvent(operId, this.getClass().getName(), "не найден НСИ, id=" + ids[i], EventStates.ACTION_ERROR.Id());
            }
        }

        String result = count + " nsi deleted";
        loggerAPIService.endAction(operId, result, ActionStates.EXECUTED.Id());
        return new Result(0, result);

    }

    /**
     * Historical versions with the same schema share one table, because later start dates are
     * loaded into the earlier table. The table and this version's columns are dropped only when no
     * later version with the same schema exists. Earlier versions with the same schema are then
     * removed from the registry, and finally this record. Only this record's deleted row count is
     * returned.
     */
    private Integer deleteHistoricalNsi(Nsi nsi) {
        // проверка, есть ли версии с той же date_schema и более поздним date_start
        List<Nsi> newerVersions = nsiRepo.findByOuidAndDateSchemaAndDateStartGreatThan(nsi.getOuid(), nsi.getDateSchema(), nsi.getDateStart());
        if (newerVersions.isEmpty()) {
            // удаляем таблицу
            databaseUtil.dropTable(nsi.getTblName(), Schema.UNCL_NSI);
            // удаляем данные о колонках
            nsiColRepo.deleteByToIdNsi(nsi.getId());
        }
        // если есть версии старее
        List<Nsi> olderVersions = nsiRepo.findByOuidAndDateSchemaAndDateStartLessThan(nsi.getOuid(), nsi.getDateSchema(), nsi.getDateStart());
        if (!olderVersions.isEmpty()) {
            // удаляем старые версии из таблицы НСИ
            nsiRepo.deleteAllByIds(olderVersions.stream().map(Nsi::getId).collect(Collectors.toList()));
        }
        return nsiRepo.deleteById(nsi.getId());
    }

    /**
     * The record is deleted before other versions are looked up, so the query can only find other
     * registry rows with the same ouid and schema. While such rows remain, they may still have
     * rows in the shared table, so only this version's rows, picked by its id, are deleted;
     * otherwise the whole table is dropped.
     */
    private Integer deleteNoHistoricalNsi(Nsi nsi) {
        int deletedRows = nsiRepo.deleteById(nsi.getId());
        // удаляем данные о колонках
        nsiColRepo.deleteByToIdNsi(nsi.getId());

        // теперь если такого же ouid и dateSchema еще несколько, то удаляем строки из существующей таблицы
        List<Nsi> otherVersions = nsiRepo.findByOuidAndDateSchema(nsi.getOuid(), nsi.getDateSchema());
        if (!otherVersions.isEmpty()) {
            nsiDataRepo.deleteRowsByToIdNsi(nsi.getTblName(), nsi.getId());
        } else {
            // удаляем таблицу справочника
            databaseUtil.dropTable(nsi.getTblName(), Schema.UNCL_NSI);
        }

        return deletedRows;
    }

    /**
     * cleanDirectory empties each folder but keeps the folder itself. An IOException is only
     * logged, and because both calls share one try, a failure on the upload folder leaves the tmp
     * folder uncleaned.
     */
    private void cleanUploadAndTmpSprFolder() {
        try {
            FileUtils.cleanDirectory(new File(this.configProperties.getNsiUploadPath()));
            FileUtils.cleanDirectory(new File(this.configProperties.getNsiTmpPath()));
        } catch (IOException e) {
            log.error("ошибка во время чистки директорий со временными файлами", e);
        }
    }

    /**
     * Looks only in the tmp folder itself, so a spr_info.xml inside a subfolder of the archive is
     * not found.
     */
    private boolean checkSprInfoXmlExists() {
        Path sprInfoXml = Paths.get(this.configProperties.getNsiTmpPath() + "spr_info.xml");
        return Files.exists(sprInfoXml);
    }

    /**
     * The classpath XSD is closed in the finally block on every path, including the successful
     * return inside the try; an IOException while reading it makes the method return false.
     */
    private boolean validateSprInfoXml2() {
        InputStream xsdStream = null;
        try {
            xsdStream = new ClassPathResource("xsd/spr_info.xsd").getInputStream();
            boolean valid = MyFileUtils.checkValidation2(this.configProperties.getNsiTmpPath() + "spr_info.xml", xsdStream);
            return valid;
        } catch (IOException e) {
            log.error("ошибка при чтении spr_info.xsd", e);
        } finally {
            IOUtils.closeQuietly(xsdStream);
        }
        return false;
    }

    /**
     * Any exception from read is logged without its cause and turned into null, which loadNsi
     * treats as a read failure.
     */
    public SprInfo unmarshallingSprInfoXml() {
        XmlSerializer<SprInfo> xmlSerializer = new XmlSerializer<>(new File(this.configProperties.getNsiTmpPath() + SPR_INFO_XML), SprInfo.class);
        try {
            return xmlSerializer.read();
        } catch (Exception e) {
            log.error("Ошибка при сериализации");
            return null;
        }
    }

    @Override
    public Result getNsiCategories() {
        return new Result(0, "", nsiRepo.getExistingSprCategories());
    }

    @Deprecated(forRemoval = true)
    @Override
    public Result createRow(Integer ouid, String rows) throws JsonProcessingException {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_ADD_DATA_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());
        log.debug("create row = " + rows);
        List<Map<String, Object>> rowMapList = new ObjectMapper().readValue(rows, new TypeReference<List<Map<String, Object>>>() {
        });

        if (rowMapList == null) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Нет данных для добавления в правочник", EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "Нет данных для добавления в правочник", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Нет данных для добавления в правочник", null);
        }
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi != null) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник:" + nsi.getNameRus(), EventStates.EXECUTED.Id());
            for (int i = 0; i < rowMapList.size(); i++) { // каждый словарь - строка справочника: имя столбца -> значение
                log.debug("---------");
                rowMapList.get(i).forEach((p, v) -> log.debug(p + " " + v));
                this.nsiDataRepo.insert(nsi.getTblName(), nsi.getId(), rowMapList.get(i));
            }
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Добавлено " + rowMapList.size() + " новых строк в справочник " + nsi.getNameRus(), EventStates.EXECUTED.Id());
            loggerAPIService.endAction(operId, "Добавление новых строк в справочник", ActionStates.EXECUTED.Id());
            return new Result(0);
        }
        loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник не найден, id=" + ouid, EventStates.ACTION_ERROR.Id());
        loggerAPIService.endAction(operId, "Справочник не найден, id=" + ouid, ActionStates.ACTION_ERROR.Id());
        return new Result(1, "Справочник не найден, ouid=" + ouid, null);
    }

    @Override
    public Result createRowBatch(Integer ouid, String rows) throws JsonProcessingException {
        log.debug("create row batch= " + rows);
        List<Map<String, Object>> rowMapList = new ObjectMapper().readValue(rows, new TypeReference<List<Map<String, Object>>>() {
        });
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi == null) {
            return new Result(1, "Справочник не найден, ouid=" + ouid, null);
        }
        // Jackson fills Map targets with LinkedHashMap, a HashMap subclass, so the rows fit into
        // the HashMap array.
        Map<String, Object>[] batchValues = rowMapList.toArray(new HashMap[rowMapList.size()]); // вставка множества значений
        for (int i = 0; i < batchValues.length; i++) {
            log.debug("---------");
            batchValues[i].forEach((p, v) -> log.debug(p + " " + v));
            batchValues[i].put("to_id_nsi", nsi.getId());
        }
        this.nsiDataRepo.insertBatch(nsi.getTblName(), batchValues);
        return new Result(0);
    }

    @Override
    public Result editRow(Integer ouid, String row) throws JsonProcessingException {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UPD_DATA_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());
        log.debug("edit row = " + row);
        Map<String, Object> rowMap = new ObjectMapper().readValue(row, HashMap.class); // преобразование в HashMap
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi != null) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник:" + nsi.getNameRus(), EventStates.EXECUTED.Id());
            int rows = this.nsiDataRepo.update(nsi.getTblName(), rowMap);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Отредактировано " + rows + " строк в справочнике " + nsi.getNameRus(), EventStates.EXECUTED.Id());
            loggerAPIService.endAction(operId, "Отредактировано " + rows + " строк в справочнике " + nsi.getNameRus(), ActionStates.EXECUTED.Id());
            return new Result(0, rows + " row(s) updated");
        }
        loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник не найден, id=" + ouid, EventStates.ACTION_ERROR.Id());
        loggerAPIService.endAction(operId, "Справочник не найден, id=" + ouid, ActionStates.ACTION_ERROR.Id());
        return new Result(1, "Справочник не найден, ouid=" + ouid);
    }

    @Override
    public Result editRowBatch(Integer ouid, String row) throws JsonProcessingException {
        log.debug("edit row batch = " + row);
        Map<String, Object> rowMap = new ObjectMapper().readValue(row, HashMap.class); // преобразование в HashMap
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi == null) {
            return new Result(1, "Справочник не найден, ouid=" + ouid, null);
        }
        Map<String, Object>[] rowsArray = new HashMap[1];
        rowsArray[0] = rowMap;
        this.nsiDataRepo.updateBatch(nsi.getTblName(), rowsArray);
        return new Result(0);
    }

    @Override
    public Result deleteRow(Integer ouid, String rowIds) {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_UPD_DATA_NSI.id(), ShellAction.getExtName(), ShellAction.getVersion());
        Nsi nsi = nsiRepo.findByOuid(ouid);
        if (nsi != null) {
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник:" + nsi.getNameRus(), EventStates.EXECUTED.Id());
            log.info("rowIds = " + rowIds);
            List<Integer> rowIdsList = Arrays.asList(rowIds.split(","))
                    .stream()
                    .map(s -> Integer.parseInt(s.trim()))
                    .collect(Collectors.toList());
            // Rows are deleted by the given ids only, with no check that they belong to this
            // version's to_id_nsi.
            int rows = this.nsiDataRepo.deleteRowsByIds(nsi.getTblName(), rowIdsList);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Удалено " + rows + " строк в справочнике " + nsi.getNameRus(), EventStates.EXECUTED.Id());
            loggerAPIService.endAction(operId, "Удалено " + rows + " строк в справочнике " + nsi.getNameRus(), ActionStates.EXECUTED.Id());
            return new Result(0, rows + " row(s) deleted");
        }
        loggerAPIService.logEvent(operId, this.getClass().getName(), "Справочник не найден, id=" + ouid, EventStates.ACTION_ERROR.Id());
        loggerAPIService.endAction(operId, "Справочник не найден, ouid=" + ouid, ActionStates.ACTION_ERROR.Id());
        return new Result(1, "Справочник не найден, ouid=" + ouid, null);

    }
}
