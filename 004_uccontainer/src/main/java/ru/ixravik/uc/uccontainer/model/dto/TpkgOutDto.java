package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDateTime;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.DispatchMethod;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrc;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.dto.report.PCRouteDTO;

/**
 * Lombok generates accessors, equals, hashCode and toString over every field, plus an empty
 * constructor and one taking all fields in declaration order. Reordering or inserting fields
 * changes that constructor's parameters, and swaps between same-typed fields still compile. For
 * the boolean isArchived the accessors are isArchived() and setArchived().
 */
@lombok.Data
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class TpkgOutDto {

    /**
     * Wrapper-typed fields stay null after the empty constructor, while the primitive flags and
     * countSigned default to false and 0.
     */
    private Integer id;
    // Способ доставки
    private DispatchMethod dispatchMethod;

    // Тип пакета
    private TpkgOutType packageType;
    // Источник отчета
    private TpkgOutSrc reportSource;
    // Статус исходящего пакета
    private TpkgOutState outboxTransportPackageStatus;
    // Версия плагина
    private String pluginVersion;
    // Наименование плагина на русском
    private String pluginNameRus;
    //Имя отправляемого файла
    private String fileName;
    // Идентификатор пакета
    private String guid;
    //Время создания пакета в контейнере
    private LocalDateTime dateCreate;
    //Время последней отправки
    private LocalDateTime dateSend;
    //Количество файлов в пакете
    private Integer partCount;
    //Тема пакета
    private String msgSubject;
    // Флаг, требуется ли подпись
    private boolean signatureRequired;
    // Количество подписей
    private int countSigned;
    // список требуемых подписей и их статус
    private List<RequiredSignersDto> requiredSigners;
    //Внутренний маршрут
    private PCRouteDTO pcRoute;
    //Внутренний маршрут (авто)
    private PCRouteDTO pcRouteAuto;
    //Id опции подписи
    private Long signOptionId;
    //Пакет создан с правами только на подпись
    private boolean accessForSignOnly;
    //Признак архивности
    private boolean isArchived;
    //Дата-время архивации
    private LocalDateTime dateArch;
    //УЗ архивировавшей
    private String usrArch;
    //Регистрационный номер
    private String regNum;
    //ФИО исполнителя
    private String fioSender;

}
