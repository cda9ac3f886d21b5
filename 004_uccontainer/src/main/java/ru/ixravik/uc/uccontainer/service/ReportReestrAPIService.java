package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotFoundException;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.RepOutType;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatus;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;

/**
 * Методы интерфейса сгруппированы по моделям данных
 * Вначале методы для Report, Потом для RepAttach, после этого для RepOutType и т.д
 */
public interface ReportReestrAPIService {

    /**
     * Помещает сущность Report в базу данных
     * @return id записи
     */
    Long createReport(Report report) throws ReportReestrAPIException;

    /**
     * DTO variant of createReport. It returns the new record id.
     */
    Long createReportDto (ReportDto reportDto) throws ReportReestrAPIException;

    /**
     * Stores the file found at srcFilePath along with the report.
     */
    Long createReportDtoStoreFile(ReportDto reportDto, String srcFilePath) throws ReportReestrAPIException;

    /**
     * Same as the path variant, but the file comes from a multipart upload.
     */
    Long createReportDtoStoreFile(ReportDto reportDto, MultipartFile  fileBody) throws ReportReestrAPIException;

    /**
     * Throws the not-found exception instead of returning null.
     */
    Report getReport(Long reportId) throws ReportReestrAPINotFoundException;

    /**
     * Если хотя-бы одни из отчетов не найден, то исключение
     * @param reportIds идентификаторы отчетов
     * @return результаты запроса
     */
    List<Report> getReportsByIds(Long[] reportIds) throws ReportReestrAPIException;

    /**
     * Идентификатор плагина уникальный среди некоторой группы плагинов, это то, что пишется в XML SETTINGS в ветке /X_SETTINGS/Tree/IDENTIFIER
     */
    Report getReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException;

    /**
     * "Формирование отчетности завершено"
     */
    Report getFormedReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException;

    /**
     * Позволяет получить DTO вариант модели данных, при этом выгребает из таблицы побочные модели, т.е. не только
     * RepForm, RepStatus (см. {@link Report#getRepForm()} и {@link Report#getReportStatus()}, но и {@link Report#getRepAttach()} и {@link Report#getRepOutType()}
     */
    ReportDto getReportDto(Long reportId) throws ReportReestrAPINotFoundException;

    /**
     * Same lookup key as the entity variant above, returning the fuller DTO.
     */
    ReportDto getReportDtoByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException;

    /**
     * Returns the report as saved.
     */
    Report updateReport(Report report) throws ReportReestrAPIException;

    /**
     * @param reportDto - здесь {@link RepOutType} не сохраняется, а только {@link RepAttach}
     * @return значение DTO из БД
     */
    ReportDto updateReportDto(ReportDto reportDto) throws ReportReestrAPIException;

    /**
     * Если Id == null, то записывает данные, если нет, то значит происходит перезапись файла, в этом случае удаляет предыдущий
     */
    ReportDto updateReportDtoStoreFile(ReportDto reportDto, String srcFilePath) throws ReportReestrAPIException;

    /**
     * Multipart twin of the path variant, with the same id rule.
     */
    ReportDto updateReportDtoStoreFile(ReportDto reportDto, MultipartFile  fileBody) throws ReportReestrAPIException;

    /**
     * Удаляет отчет из БД. Если при удалении возникнет ошибка, то отчет не удаляется
     * @param reportId
     * @throws ReportReestrAPIException бросаем это исключение, если не удалось удалить отчет
     * @throws ReportReestrAPINotFoundException бросаем это исключение, если не нашли отчет для удаления
     */
    void deleteReport(long reportId) throws ReportReestrAPIException, ReportReestrAPINotFoundException;

    /**
     * Окончательное удаление отчета со статусом DELETED
     */
    void deleteReportFinaly(Report report) throws ReportReestrAPIException;

    /**
     * Если сейчас "Формирование отчетности завершено"
     */
    boolean isMaySetDeletedOnReport(Report report);

    /**
     * Attaches the record to the report with the given id and returns the new attachment id.
     */
    Long createRepAttach (Long reportId, RepAttach repAttach) throws ReportReestrAPIException;

    RepAttach getRepAttach(Long repAttachId) throws ReportReestrAPIException;

    List<RepAttach> getRepAttaches(Long reportId) throws ReportReestrAPIException;

    RepAttach updateRepAttach(RepAttach repAttach) throws ReportReestrAPIException;

    /**
     * Declares no checked exception, unlike the other RepAttach methods.
     */
    void deleteRepAttach(Long repAttachId);

    /**
     * Attaches the out type to the report with the given id and returns the new id.
     */
    Long createRepOutType (Long reportId, RepOutType repOutType) throws ReportReestrAPIException;

    RepOutType getRepOutType(Long repOutTypeId);

    List<RepOutType> getRepOutTypes(Long reportId) throws ReportReestrAPIException;

    RepOutType updateRepOutType(RepOutType repOutType) throws ReportReestrAPIException;

    void deleteRepOutType(Long repOutTypeId);

    /**
     * Returns the list of report statuses.
     */
    List<RepStatus> getRepStatuses ();

    /**
     * @return коды исходящих транспортных пакетов
     */
    List<TpkgOutType> getTpkgOutTypes();

    /**
     * Looks the report up first, so a missing id throws the not-found exception.
     */
    Path getStoredReportFile(Long reportId) throws ReportReestrAPIException, ReportReestrAPINotFoundException;

    /**
     * Takes an already loaded report, so only the general API exception is declared.
     */
    Path getStoredReportFile (Report report) throws ReportReestrAPIException;

    /**
     * Sets the report status based on the given outgoing package file.
     */
    void updateReportStatus (TpkgOutFile toFile);

    /**
     * Returns the available sign options.
     */
    List<SignOption> getSignOptions();

    /**
     * Используется в случае, если отчет отправляется средствами плагина.
     */
    Result putPackSend(ReportDto reportDto, MultipartFile file) throws ReportReestrAPIException;
}
