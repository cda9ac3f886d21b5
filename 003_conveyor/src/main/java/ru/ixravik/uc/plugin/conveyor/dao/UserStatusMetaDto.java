package ru.ixravik.uc.plugin.conveyor.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сущность "Доступ пользователя к типам отчетов" (права АИБ): пользователь, организация (guid),
 * версия таксономии и один из уровней - тип НФО, тип отчета или тип отчетного периода.
 */
@Entity
@Table(schema = "DCONVEYOR", name = "USER_STATUS_META")
@Data
@NoArgsConstructor
public class UserStatusMetaDto {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "uid")
    private String uid;

    @Column(name = "sid")
    private String sid;

    @Column(name = "guid")
    private String guid;

    @Column(name = "tax_ver")
    private String version;

    @Column(name = "nfoType")
    private Long nfoType;

    @Column(name = "reportType")
    private Long reportType;

    @Column(name = "reportPeriodType")
    private Long reportPeriodType;

    public UserStatusMetaDto(String uid, String sid, String guid, String version) {
        this.uid = uid;
        this.sid = sid;
        this.guid = guid;
        this.version = version;
    }
}
