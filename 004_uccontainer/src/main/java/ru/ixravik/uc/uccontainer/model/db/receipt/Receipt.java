/*
 * Maps a receipt row in uncl_core.receipt that ties an incoming package and file to the outgoing
 * package, file and document it concerns, all by plain ids. Enum columns go through the nested
 * AttributeConverter classes, which store each enum as its integer id, or the document status as
 * its code, while receiptState uses JPA's ordinal mapping. @Data generates accessors plus equals
 * and hashCode over every field, id included.
 */
package ru.ixravik.uc.uccontainer.model.db.receipt;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;

/**
 * Квитанция, полученная во входящей т-упаковке, и состояния исходящей упаковки, ее файла и документа,
 * которые из нее следуют. Типы и состояния хранятся по их id (код статуса документа - по коду).
 */
@Entity
@Table(schema = "uncl_core", name = "receipt")
@Data
@NoArgsConstructor
public class Receipt {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String guid;
    private String guidMsg;
    private String correlationId;
    /**
     * Package, file and report links are bare Long ids, so no JPA association is loaded or
     * cascaded from them.
     */
    private Long tpkgInId;
    private Long tpkgInFileId;
    private Long tpkgOutId;
    private Long tpkgOutFileId;
    private Long reportId;
    /**
     * Stored through ReceiptTypeConverter as the enum's id, so reordering ReceiptTypeEnum
     * constants does not change saved values.
     */
    @Convert(converter = ReceiptTypeConverter.class)
    @Column(name = "receipt_type_id")
    private ReceiptTypeEnum receiptType;
    /** ORDINAL equals the id of ReceiptStateEnum (0-4). */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "receipt_state_id")
    private ReceiptStateEnum receiptState;
    /** Статус из квитанции, как он в ней записан */
    private String state;
    private String codeResult;
    @Column(name = "result_text")
    private String result;
    private String codeForm;
    private String okud;
    /**
     * dateCreate keeps the time of day, while dateReport holds the date alone.
     */
    private LocalDateTime dateCreate;
    private LocalDate dateReport;
    /**
     * Stored as the status code, not an id: RepStatusConverter writes getCode() and reads back
     * through getByCode().
     */
    @Convert(converter = RepStatusConverter.class)
    @Column(name = "rep_status_code")
    private RepStatusEnum repStatusEnum;
    @Convert(converter = TpkgOutStateConverter.class)
    @Column(name = "tpkg_out_state_id")
    private TpkgOutStateEnum tpkgOutStateEnum;
    @Convert(converter = TpkgOutFileStateConverter.class)
    @Column(name = "tpkg_out_file_state_id")
    private TpkgOutFileStateEnum tpkgOutFileStateEnum;

    /**
     * Converts between ReceiptTypeEnum and its integer id column; null maps to null in both
     * directions, and a stored id is resolved through getById.
     */
    public static class ReceiptTypeConverter implements AttributeConverter<ReceiptTypeEnum, Integer> {
        public Integer convertToDatabaseColumn(ReceiptTypeEnum value) {
            return value == null ? null : value.getId();
        }

        public ReceiptTypeEnum convertToEntityAttribute(Integer id) {
            return id == null ? null : ReceiptTypeEnum.getById(id);
        }
    }

    /**
     * Same pattern keyed on the status code: a null enum writes null and a null column reads back
     * as null.
     */
    public static class RepStatusConverter implements AttributeConverter<RepStatusEnum, Integer> {
        public Integer convertToDatabaseColumn(RepStatusEnum value) {
            return value == null ? null : value.getCode();
        }

        public RepStatusEnum convertToEntityAttribute(Integer code) {
            return code == null ? null : RepStatusEnum.getByCode(code);
        }
    }

    /**
     * Stores the outgoing package state as its id, mapping null to null both ways.
     */
    public static class TpkgOutStateConverter implements AttributeConverter<TpkgOutStateEnum, Integer> {
        public Integer convertToDatabaseColumn(TpkgOutStateEnum value) {
            return value == null ? null : value.getId();
        }

        public TpkgOutStateEnum convertToEntityAttribute(Integer id) {
            return id == null ? null : TpkgOutStateEnum.getById(id);
        }
    }

    /**
     * Stores the outgoing file state as its id; writing maps null to null.
     */
    public static class TpkgOutFileStateConverter implements AttributeConverter<TpkgOutFileStateEnum, Integer> {
        public Integer convertToDatabaseColumn(TpkgOutFileStateEnum value) {
            return value == null ? null : value.getId();
        }

        /**
         * Passes the id, null included, straight to TpkgOutFileStateEnum.getById, so the value
         * read for a null column comes from that method.
         */
        public TpkgOutFileStateEnum convertToEntityAttribute(Integer id) {
            return TpkgOutFileStateEnum.getById(id);
        }
    }
}
