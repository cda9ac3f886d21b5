/*
 * Defines the access functions of the conveyor and the functions each user role gets by default.
 * Each function constant carries a dotted key, a Russian description, a numeric code and a parent
 * code. The static map is filled once, when the class is initialized, and links each of three
 * roles to an array of these constants. Roles that were never put into the map get null from a
 * lookup.
 */
package ru.ixravik.uc.plugin.conveyor.model;

import static ru.ixravik.uc.plugin.conveyor.model.DefaultConveyorFunc.Names.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Матрица доступов Конвейера.
 */
public class DefaultConveyorFunc {

  // Набор функций
  public enum Names {
    /**
     * Codes run from 1 to 17 in declaration order, with no repeats. Sub-function keys extend their
     * tab's key, as RKR.Reports.Create does with RKR.Reports, but that link exists only in the
     * text.
     */
    REPORTS("RKR.Reports", "Доступ к вкладке Документы", 1L, null),
    ButtonCreate("RKR.Reports.Create", "Кнопка создать", 2L, null),
    ButtonExport("RKR.Reports.Export", "Кнопка экспорт", 3L, null),
    ButtonDelete("RKR.Reports.Delete", "Кнопка удалить", 4L, null),
    ButtonSend("RKR.Reports.Send", "Кнопка отправить", 5L, null),
    ButtonCheckBox("RKR.Reports.Checkbox", "Кнопка checkbox", 6L, null),
    ButtonValidation("RKR.Reports.Validation", "Кнопка валидации", 7L, null),
    ReportAttachment("RKR.Reports.Attachment", "Приложить файл", 8L, null),
    ReportAgreements("RKR.Reports.Agreements", "Согласование", 9L, null),
    ButtonEdit("RKR.Reports.Edit", "Редактирование документа", 10L, null),
    ButtonOpenDelta("RKR.Reports.OpenDelta", "Открытие оболочки", 11L, null),
    Metadata("RKR.Metadata", "Метаданные", 12L, null),
    Metadata_Switch("RKR.Metadata.Switch", "Переключатель метаданных", 13L, null),
    Metadata_Path("RKR.Metadata.Path", "Переключатель маршрута метаданных", 14L, null),
    SchemeSignatore("RKR.SchemeSignatore", "Схема подписантов", 15L, null),
    SchemeSignatorePath("RKR.SchemeSignatore.Path", "Путь схемы подписания", 16L, null),
    AIB_FULL_ACCESS("RKR.AIB.Full_Access", "Доступ к вкладке АИБ со всем функционалом", 17L, null);

    private final String name;
    private final String desc;
    /**
     * Numeric identifier of the function, separate from the enum's ordinal.
     */
    private final Long code;
    /**
     * Every constant passes null here, so getParent returns null for all of them.
     */
    private final Long parent;

    Names(String name, String desc, Long code, Long parent) {
      this.name = name;
      this.desc = desc;
      this.code = code;
      this.parent = parent;
    }

    public String getName() {
      return name;
    }

    public String getDesc() {
      return desc;
    }

    public Long getCode() {
      return code;
    }

    public Long getParent() {
      return parent;
    }
  }

  ;

  /**
   * Public and mutable. Callers read role defaults from it, and anything that writes to it changes
   * the defaults for the whole application.
   */
  public static Map<ConveyorUserRole, Names[]> defaultAccessMatrix;

  static {
    defaultAccessMatrix = new HashMap<>();
    // The root role gets all 17 functions.
    defaultAccessMatrix.put(ConveyorUserRole.DELTA_RKR_ROOT, new Names[]{
        REPORTS, ButtonCheckBox,
        ButtonCreate, ButtonDelete,
        ButtonValidation, ButtonSend,
        ReportAttachment, ReportAgreements,
        ButtonExport, ButtonEdit,
        ButtonOpenDelta, Metadata,
        Metadata_Switch, Metadata_Path,
        SchemeSignatore, SchemeSignatorePath, AIB_FULL_ACCESS});
    // The AIB role gets the documents tab, agreements and opening the shell, plus all metadata,
    // signatory-scheme and full AIB functions, but no create, delete, edit, send, export,
    // checkbox, validation or attachment buttons.
    defaultAccessMatrix.put(ConveyorUserRole.DELTA_RKR_AIB, new Names[]{REPORTS, ReportAgreements, ButtonOpenDelta, Metadata,
        Metadata_Switch, Metadata_Path,
        SchemeSignatore, SchemeSignatorePath, AIB_FULL_ACCESS});
    // The operator role gets the document buttons, metadata and the signatory scheme, but not the
    // metadata switch or route, and not AIB access.
    defaultAccessMatrix.put(ConveyorUserRole.DELTA_RKR_OPERATOR, new Names[]{
        REPORTS, ButtonCheckBox,
        ButtonCreate, ButtonCreate,
        ButtonDelete, ButtonValidation,
        ButtonSend, ReportAttachment,
        ReportAgreements, ButtonExport,
        ButtonEdit, ButtonOpenDelta,
        Metadata, SchemeSignatore,
        SchemeSignatorePath});
  }


}
