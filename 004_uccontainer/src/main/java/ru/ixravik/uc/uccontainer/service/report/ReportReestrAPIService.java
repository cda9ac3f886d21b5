package ru.ixravik.uc.uccontainer.service.report;

import java.time.LocalDate;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.ReportReestrAPIException;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotAllowed;
import ru.ixravik.uc.uccontainer.exception.ReportReestrAPINotFoundException;
import ru.ixravik.uc.uccontainer.model.db.report.RepAttach;
import ru.ixravik.uc.uccontainer.model.db.report.RepOutType;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatus;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.report.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignOption;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAgreementsDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportAccessDto;
import ru.ixravik.uc.uccontainer.model.dto.report.ReportDto;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;

/**
 * Lookups that can miss a record declare ReportReestrAPINotFoundException. The attachment and
 * output-type getters and deletes declare no checked exception.
 */
public interface ReportReestrAPIService {

  // прикладной интерфейс для работы с печатными формами
  Long createReport(Report report) throws ReportReestrAPIException;
  
  /**
   * The two createReportDtoStoreFile overloads differ only by String versus MultipartFile, so a
   * bare null as the second argument is ambiguous and does not compile. Cast it to pick one. The
   * same holds for updateReportDtoStoreFile.
   */
  Long createReportDto(ReportDto reportDto) throws ReportReestrAPIException;
  
  /**
   * Создаем печатную форму и сохраняем ее вложение во временный файл
   * В дальнейшем поле тело в этом файле должно быть сохранено в качестве вложения
   * и файл удален
   * 
   * @param reportDto - печатная форма 
   * @param attachContentFilename - файл с вложением для этой печатной формы
   * 
   * @return Long - ИД добавленной печатной формы
   * @throws ReportReestrAPIException
   */
  Long createReportDtoStoreFile(ReportDto reportDto, String attachContentFilename) throws ReportReestrAPIException;
  
  /**
   * Создаем печатную форму и сохраняем ее вложение из файла
   * 
   * @param reportDto - печатная форма 
   * @param file - файл с вложением для этой печатной формы
   * 
   * @return Long - ИД добавленной печатной формы
   * @throws ReportReestrAPIException
   */
  Long createReportDtoStoreFile(ReportDto reportDto, MultipartFile file) throws ReportReestrAPIException;
    
  Report getReport(Long id) throws ReportReestrAPINotFoundException;
  
  /**
   * The lookup key is formCode, bic, dateReport and pluginId together. The Formed and ReportDto
   * variants take the same four arguments in the same order.
   */
  Report getReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException;
  
  Report getFormedReportByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException;
  
  ReportDto getReportDto(Long id) throws ReportReestrAPINotFoundException;
  ReportDto getReportDtoByFormCodeAndBicAndDateReportAndPluginId(String formCode, String bic, LocalDate dateReport, String pluginId) throws ReportReestrAPINotFoundException;
  
  Report updateReport(Report report) throws ReportReestrAPIException;
  
  /**
   * Обновляет описатель печатной формы и ее вложение. Если передается oesInfo != null, то обновляем также отчеты ОЭС
   * 
   * @param reportDto - печатная форма, подлежащая обновлению
   * @param oesInfo - дополнительный объект, позволяющий обновить отчеты ОЭС
   * 
   * @return ReportDto - печатная форма после обновления
   * @throws ReportReestrAPIException
   */
  ReportDto updateReportDto(ReportDto reportDto, OesInfo oesInfo) throws ReportReestrAPIException;

  /**
   * Обновить печатную форму и ее вложение. Контент вложения берется из файла и присваивается вложению печатной формы
   * 
   * @param reportDto - печатная форма, которую обновляем
   * @param attachContentFilename - файл откуда следует взять контент вложения
   * 
   * @return ReportDto - печатная форма после обновления
   * @throws ReportReestrAPIException
   */
  ReportDto updateReportDtoStoreFile(ReportDto reportDto, String attachContentFilename) throws ReportReestrAPIException;

  /**
   * Обновить печатную форму и ее вложение. Контент вложения берется из загруженного файла и присваивается вложению печатной формы.
   * 
   * @param reportDto - печатная форма, которую обновляем
   * @param file - файл, контент из которого следует взять и сохранить как контент вложения
   * 
   * @return ReportDto - печатная форма после обновления
   * @throws ReportReestrAPIException
   */
  ReportDto updateReportDtoStoreFile(ReportDto reportDto, MultipartFile file) throws ReportReestrAPIException;
  
  /**
   * Takes a primitive long, unlike getReport(Long), so a null Long unboxes and throws
   * NullPointerException at the call site. ReportReestrAPINotAllowed is declared apart from
   * not-found, so callers can handle a refused delete separately from a missing report.
   */
  void deleteReport(long id) throws ReportReestrAPIException, ReportReestrAPINotFoundException, ReportReestrAPINotAllowed;
  
  Long createRepAttach(Long reportId, RepAttach repAttach) throws ReportReestrAPIException;
  
  /**
   * Declares no checked exception, unlike getReport, so a missing id cannot surface here as
   * ReportReestrAPINotFoundException.
   */
  RepAttach getRepAttach(Long id);
  
  List<RepAttach> getRepAttaches(Long reportId) throws ReportReestrAPIException;
  
  RepAttach updateRepAttach(RepAttach repAttach) throws ReportReestrAPIException;
  
  void deleteRepAttach(Long id);

  
  Long createRepOutType(Long reportId, RepOutType repOutType) throws ReportReestrAPIException;
  
  /**
   * Like getRepAttach, this declares no checked exception for a missing id.
   */
  RepOutType getRepOutType(Long id);
  
  List<RepOutType> getRepOutTypes(Long reportId) throws ReportReestrAPIException;
  
  RepOutType updateRepOutType(RepOutType repOutType) throws ReportReestrAPIException;
  
  void deleteRepOutType(Long id);

  List<RepStatus> getRepStatuses();

  List<TpkgOutType> getTpkgOutTypes();

  void updateReportStatus(TpkgOutFile tpkgOutFile);

  /**
   * Получаем список возможных вариантов подписи для пакетов маршрутов
   * 
   * @return - список доступных режимов подписи.
   */
  List<SignOption> getSignOptions();

  /**
   * Проставляет или убирает ключ доступа печатным формам с формами КО
   * @param pluginId - идентификатор плагина
   * @param reportAccesses - список печатных форм реестра, которым надо присвоить ключ доступа
   * @return - результат работы
   */
  Result changeReportsAccess(String pluginId, List<ReportAccessDto> reportAccesses);
  

  /**
   * Обновление согласования отчета (присылает расширение)
   *
   * @param reportAgreementsDto - id отчета, статус согласования отчета и согласования пользователей
   * @return - результат работы
   */
  Result updateReportAgreements(ReportAgreementsDto reportAgreementsDto);
}
