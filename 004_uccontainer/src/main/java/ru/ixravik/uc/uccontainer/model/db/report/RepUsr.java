/*
 * Links one Report to one DeltaUsers row through the uncl_core.rep_usr table. Both references are
 * mandatory and loaded eagerly with the row, and Jackson reads them from input but leaves them out
 * of output. Equality follows the entity's database id, so two distinct instances compare equal
 * only once saved.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.proxy.HibernateProxy;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;

@Entity
@Getter
@Builder
@FieldDefaults(level= AccessLevel.PRIVATE)
@NoArgsConstructor
@AllArgsConstructor
@Setter
@ToString
@Table(schema = "uncl_core",name = "rep_usr")
public class RepUsr {
    /**
     * Filled by the database identity column on insert, so it stays null on a new instance until
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "rep_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    Report report;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "usr_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    DeltaUsers users;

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
        RepUsr repUsr = (RepUsr) o;
        // Two unsaved instances (null id) are equal only when they are the same reference.
        return getId() != null && Objects.equals(getId(), repUsr.getId());
    }

    @Override
    public final int hashCode() {
        // Hashes the persistent class, not the id, so the value does not change when the id is
        // assigned after insert and a hash set still finds the entity; every instance lands in the
        // same bucket.
        return this instanceof HibernateProxy
                ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass().hashCode()
                : getClass().hashCode();
    }
}
