/*
 * Maps one asynchronous order to the async_order table in the uncl_core schema. It holds its
 * create, start and finish times, a text result and a required order state. Lombok supplies
 * accessors, constructors, a builder and toString. The hand-written equals and hashCode take the
 * place of the ones @Data would generate and treat Hibernate proxies as their real entity class.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.proxy.HibernateProxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "async_order", schema = "uncl_core")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class AsyncOrder {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private LocalDateTime dateCreate;
    private LocalDateTime dateStart;
    private LocalDateTime dateFinish;
    private String result;
    /**
     * Eager fetch with optional=false means every saved order must reference a state, and the
     * state loads together with the order.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    private OrderState orderState;

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // Unwraps a proxy to its persistent class, so a lazy proxy and a loaded instance of the
        // same row can compare equal.
        Class<?> oEffectiveClass = o instanceof HibernateProxy ? ((HibernateProxy) o).getHibernateLazyInitializer()
            .getPersistentClass() : o.getClass();
        Class<?> thisEffectiveClass = this instanceof HibernateProxy
            ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass() : this.getClass();
        if (thisEffectiveClass != oEffectiveClass)
            return false;
        AsyncOrder that = (AsyncOrder) o;
        // An unsaved order has a null id and so equals only itself, never another unsaved order.
        return getId() != null && Objects.equals(getId(), that.getId());
    }

    @Override
    public final int hashCode() {
        // The hash uses only the class, so it stays the same when the id is assigned on insert and
        // sets holding the entity keep working.
        return this instanceof HibernateProxy ? ((HibernateProxy) this).getHibernateLazyInitializer()
            .getPersistentClass().hashCode() : getClass().hashCode();
    }
}
