package ru.ixravik.uc.uccontainer.model.dto.ui;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Lombok generates accessors, toString and equals/hashCode over every field, but keeps the setter
 * written below for accessForSignOnlyInt.
 */
@Data
public class ReportUiDto {
    private Long    id;
    //Наименование отчета
    private String  repName;
    //Отчетная дата
    private LocalDate reportDate;
    //Дата добавления (создания)
    private LocalDateTime createDate;
    //Дата последнего изменения
    private LocalDateTime editDate;
    //Дата формирования
    private LocalDateTime formDate;
    //Дата отправки
    private LocalDateTime sendDate;
    //Рег. номер. Номер отчета в реестре отчетности (Для КО). Рег. номер транспортного пакета (Для НО)
    private String regn;
    //Номер файла в реестре отчетности
    private String  filn;
    //Регистрационный номер
    private String  registrationNumber;
    //GUID файла отчета в реестре (ТПО)
    private String  guid;
    //Идентификатор плагина-модуля
    private String  pluginId;
    //Наименование плагина-модуля
    private String  pluginName;
    //Версия плагина-модуля
    private String  pluginVersion;
    //Текущий статус отчета
    private String  reportStatus;
    //Код отчета ОКУД
    private String  okud;
    //Классификационный код отчета
    private String  formCode;
    //Код ЕС отчета
    private String  codeEs;
    //Наименование файла отчета
    private String  fileName;
    //Имя директории отчета в контейнере
    private String  fileDir;
    //БИК получателя файла
    private String  bic;
    //Идентификатор связанной опции подписи
    private Long signOptionId;
    //Наименование организации пользователя (Для текущей организации)
    private String  userName;
    //Статус отчета в интерфейсе
    private int statusReport;
    //Признак отчет в архиве
    private int archived;
    //ТПО Идентификатор
    private Long tpkgOutId;
    //ТПО GUID
    private String  tpkgOutGuid;
    //ТПО Наименование
    private String  tpkgOutFileName;
    //ТПО Уникальное имя
    private String  tpkgOutDirName;
    //ТПО Код статуса
    private String  tpkgOutStateCode;
    //ТПО Наименование статуса
    private String  tpkgOutStateName;
    //ТПО Номер в канале связи
    private String  regNum;
    //ТПО - Код списка ТИПЫ ТРАНСПОРТНЫХ ПАКЕТОВ
    private String  tpkgOutTypeCode;
    //ТПО Наименование в канале связи (получатель или отправитель)
    private String  tpkgOutPcRoute;
    //Количество подписей
    private String countSigned;

    private Integer accessForSignOnlyInt;
    /**
     * Derived from accessForSignOnlyInt whenever that field's setter is called; setting it
     * directly leaves the Integer unchanged.
     */
    private boolean accessForSignOnly;

    private String sourceForm;
    private String fioSender;

    public void  setAccessForSignOnlyInt(Integer accessForSignOnlyInt) {
        this.accessForSignOnlyInt = accessForSignOnlyInt;
        // Comparing the boxed 1 against the argument keeps a null argument from being unboxed and
        // throwing. Only 1 gives true; 0, 2 or null give false.
        this.accessForSignOnly = Integer.valueOf(1).equals(accessForSignOnlyInt);
    }
}
