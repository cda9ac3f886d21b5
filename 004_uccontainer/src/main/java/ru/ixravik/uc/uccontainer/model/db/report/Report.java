/*
 * Maps a report row in uncl_core.report: its dates, plugin, status code, file location and
 * identifying codes, plus collections of attachments, output types and accesses. Each collection
 * is mapped by the child's report field, and cascade ALL carries persist, merge and remove from a
 * Report to its children. Equality and hashing use the id and persistent class, as in RepUsr.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.proxy.HibernateProxy;

@Entity
@Getter
@Builder
@FieldDefaults(level= AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Setter
@ToString
@Table(schema = "uncl_core",name = "report")
public class Report {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    Integer countReports;

    Long reportId;
    Long tpkgOutId;
    LocalDate dateReport;
    LocalDateTime dateCreate;
    LocalDateTime dateModif;
    LocalDateTime dateForm;
    String pluginId;
    String pluginVersion;
    /**
     * Kept as a raw Integer; RepStatusEnum.getByCode converts such a code, giving UNKNOWN for null
     * or unlisted values.
     */
    Integer statusReport;
    String repName;
    String fileName;
    String fileDir;
    String formCode;
    String bic;
    String guid;
    String okud;
    String regn;
    String filn;
    String pcRoute;
    Long signOptionId;
    @Builder.Default
    Integer archived = 0;

    // здесь приаттаченные файлы
    @OneToMany(mappedBy = "report", cascade = CascadeType.ALL)
    @ToString.Exclude
    List<RepAttach> repAttaches;

    /**
     * The child's report field owns the foreign key, so adding an item to this list without
     * setting that field writes no link.
     */
    @OneToMany(mappedBy = "report", cascade = CascadeType.ALL)
    @ToString.Exclude
    List<RepOutType> repOutTypes;

    @OneToMany(mappedBy = "report", cascade = CascadeType.ALL)
    @ToString.Exclude
    List<RepAccess> repAccesses;

    /**
     * ORDINAL stores the constant's position in SOURCE_FORM, so reordering or inserting
     * ReportSourceEnum constants changes how stored rows read.
     */
    @Enumerated(EnumType.ORDINAL)
    @Column(name = "SOURCE_FORM")
    ReportSourceEnum sourceForm;

    /** Статус согласования отчета: ORDINAL equals the id of RepAgreementStateEnum. */
    @Enumerated(EnumType.ORDINAL)
    RepAgreementStateEnum repAgreementState;

    // Compares by persistent class and id so that Hibernate proxies are handled
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        Class<?> oEffectiveClass = o instanceof HibernateProxy
                ? ((HibernateProxy) o).getHibernateLazyInitializer().getPersistentClass() : o.getClass();
        Class<?> thisEffectiveClass = this instanceof HibernateProxy
                ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass() : getClass();
        if (thisEffectiveClass != oEffectiveClass) {
            return false;
        }
        Report report = (Report) o;
        // A Report with null id equals nothing but itself, even another unsaved Report with the
        // same fields.
        return getId() != null && Objects.equals(getId(), report.getId());
    }

    @Override
    public final int hashCode() {
        return this instanceof HibernateProxy
                ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass().hashCode()
                : getClass().hashCode();
    }
}
