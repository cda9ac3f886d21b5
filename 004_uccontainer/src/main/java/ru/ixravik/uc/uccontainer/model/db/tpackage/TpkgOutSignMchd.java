/*
 * JPA entity, stored in uncl_core.tpkg_out_sign_mchd, that ties one signature of an outgoing
 * package to a content file path and a detached signature file path. Its equals and hashCode
 * compare by database id and stay consistent when Hibernate hands out a proxy instead of the
 * loaded object.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.proxy.HibernateProxy;

/**
 * Класс для связи исходящих вложений с подписями(открепленный формат) и отметкой мчд.
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_out_sign_mchd")
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Builder
@ToString
public class TpkgOutSignMchd {
    /** Идентификатор отметки */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Подпись исходящей упаковки, к которой относится отметка */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "tpkg_out_sign_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ToString.Exclude
    private TpkgOutSign tpkgOutSign;

    /** путь по файлу контент (или ранее подписанному если двойная подпись)*/
    private String fileName;

    /** путь к файлу подписи */
    private String sigFileName;

    /**
     * Leaves id null so the database assigns it on insert through the IDENTITY strategy; the
     * builder and all-args constructor can still set id directly.
     */
    public TpkgOutSignMchd(TpkgOutSign tpkgOutSign, String fileName, String sigFileName) {
        this.tpkgOutSign = tpkgOutSign;
        this.fileName = fileName;
        this.sigFileName = sigFileName;
    }


    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Unwraps a Hibernate proxy to its persistent class, so a proxy and a loaded instance of
        // the same row compare by id instead of failing on differing runtime classes.
        Class<?> oEffectiveClass = o instanceof HibernateProxy ? ((HibernateProxy) o).getHibernateLazyInitializer().getPersistentClass() : o.getClass();
        Class<?> thisEffectiveClass = this instanceof HibernateProxy ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass() : this.getClass();
        if (thisEffectiveClass != oEffectiveClass) return false;
        TpkgOutSignMchd that = (TpkgOutSignMchd) o;
        // Two unsaved entities with a null id are never equal, even if every other field matches;
        // only the same reference counts as equal then.
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    /**
     * The hash depends only on the effective class, not on id, so it stays the same when persist
     * assigns the id and an entity already placed in a HashSet is still found.
     */
    @Override
    public final int hashCode() {
        return this instanceof HibernateProxy ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass().hashCode() : getClass().hashCode();
    }
}
