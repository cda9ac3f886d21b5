/*
 * JPA entity for one row of the uncl_core.tpkg_out table: an outgoing transport package with its
 * routing, file, part-numbering, signing and archive fields. Lombok generates the accessors,
 * builder and constructors, and a shorter constructor fills only the fields known when a package
 * is first created. State and type are stored as integer ids and turned into enums on each read.
 * The state predicates use that conversion to decide which transitions, receipt checks and
 * deletions the current state allows.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import java.time.LocalDateTime;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.hibernate.proxy.HibernateProxy;

@Entity
@Table(schema = "uncl_core", name = "tpkg_out")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TpkgOut {
    @Id
    private Integer id;
    private Integer dispatchMethodId;
    private Integer typeId;
    private Integer optId;
    private Integer srcId;
    private Integer stateId;
    private Integer taskId;
    private String pluginId;
    private String pluginVer;
    private String dirName;
    private String fileName;
    private String guidTpkg;
    private String guidPkg;
    private LocalDateTime dateCreate;
    private LocalDateTime dateSend;
    private String msgSubject;
    private Integer partNum;
    private Integer partCnt;
    private String pcRoute;
    private String pcRouteAuto;
    private String regNum;
    private Long signOptionId;
    private Integer uiShell;
    /**
     * Without Builder.Default the builder would leave archived null when it is not set; this way
     * built and no-args instances both start at 0.
     */
    @Builder.Default
    private Integer archived = 0;
    private LocalDateTime dateArch;
    private String   usrArch;
    private String   fioSender;

    /**
     * A new package as the transport container builder creates it: no dispatch method, send date,
     * subject or registration number yet.
     */
    public TpkgOut(Integer typeId, Integer optId, Integer srcId, Integer stateId, Integer taskId, String pluginId,
                   String pluginVer, String dirName, String fileName, String guidTpkg, String guidPkg,
                   LocalDateTime dateCreate, Integer partNum, Integer partCnt, String pcRoute, String pcRouteAuto,
                   Long signOptionId, Integer uiShell) {
        // Arguments follow field declaration order for the all-args constructor; id, dispatch
        // method, send date, subject, registration number and the archive date, user and sender
        // stay null, and archived is set to 0.
        this(null, null, typeId, optId, srcId, stateId, taskId, pluginId, pluginVer, dirName, fileName, guidTpkg,
            guidPkg, dateCreate, null, null, partNum, partCnt, pcRoute, pcRouteAuto, null, signOptionId, uiShell, 0,
            null, null, null);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        // A lazy proxy is compared by its persistent class, so a proxy and a loaded instance of
        // the same row are equal.
        Class<?> oEffectiveClass = o instanceof HibernateProxy ? ((HibernateProxy) o).getHibernateLazyInitializer()
                .getPersistentClass()
                : o.getClass();
        Class<?> thisEffectiveClass = this instanceof HibernateProxy
                ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass()
                : this.getClass();
        if (thisEffectiveClass != oEffectiveClass)
            return false;
        TpkgOut tpkgOut = (TpkgOut) o;
        // Two entities with null ids are never equal unless they are the same reference.
        return getId() != null && Objects.equals(getId(), tpkgOut.getId());
    }

    @Override
    public final int hashCode() {
        // The hash depends only on the class, not the id, so it does not change when an id is
        // assigned after saving and hash-based collections stay consistent.
        return this instanceof HibernateProxy
                ? ((HibernateProxy) this).getHibernateLazyInitializer().getPersistentClass().hashCode()
                : getClass().hashCode();
    }


    public boolean isMayHaveNewReceiptsByState() {
        // If the lookup returns null, this switch throws NullPointerException.
        switch (TpkgOutStateEnum.getByOrdinal(this.stateId)) {
            case SENDED:
            case RECEVED:
            case NOT_RECEVED:
            case LOADED:
            case PROCESSING:
            case REGISTERED:
                return true;
            default:
                return false;
        }
    }

    /***
     * Может ли объект сменить состояние в зависимости от текущего состояния пакета
     */
    public boolean isAllowChangeState(TpkgOutStateEnum tpkgOutStateEnum) {
        return isAllowChangeState(TpkgOutStateEnum.getByOrdinal(this.stateId), tpkgOutStateEnum);
    }

    private static boolean isAllowChangeState(TpkgOutStateEnum currentTpkgOutStateEnum,
                                              TpkgOutStateEnum tpkgOutStateEnum) {
        // FORMED and NEED_SIGN are reachable only from FORMING, and NEED_ENCRYPT from FORMING or
        // NEED_SIGN. For example, from NEED_SIGN the target NEED_ENCRYPT gives true and FORMED
        // gives false. Every other target gives false.
        switch (tpkgOutStateEnum) {
            case FORMED:
            case NEED_SIGN:
                if (TpkgOutStateEnum.FORMING.equals(currentTpkgOutStateEnum))
                    return true;
                break;
            case NEED_ENCRYPT:
                if (TpkgOutStateEnum.NEED_SIGN.equals(currentTpkgOutStateEnum) || TpkgOutStateEnum.FORMING.equals(currentTpkgOutStateEnum))
                    return true;
                break;
            default:
                return false;
        }
        return false;
    }

    public boolean isDeletePermitByTpkgOutState() {
        TpkgOutStateEnum state = this.getState();
        // Deletion is allowed only before sending, in the FORMED, NEED_SIGN or NEED_ENCRYPT
        // states.
        return (state.equals(TpkgOutStateEnum.FORMED) ||
                state.equals(TpkgOutStateEnum.NEED_SIGN) ||
                state.equals(TpkgOutStateEnum.NEED_ENCRYPT)
                );
    }

    public TpkgOutStateEnum getState() {
        return TpkgOutStateEnum.getByOrdinal(this.stateId);
    }

    public void setState(TpkgOutStateEnum tpkgOutStateEnum) {
        // Writes the enum's id into stateId, the field that getState and every state predicate
        // read back.
        this.stateId = tpkgOutStateEnum.getId();
    }

    public TpkgOutTypeEnum getType() {
        // The type is looked up again on each call and is not cached.
        return TpkgOutTypeEnum.getById(this.typeId);
    }
}
