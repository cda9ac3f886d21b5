/*
 * Grants one user access to one outgoing package. Each row holds required references to the
 * package and to the user, and both load eagerly.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;

/**
 * Доступ пользователя к исходящей т-упаковке.
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_out_access")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutAccess {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "tpkg_out_id")
    private TpkgOut tpkgOut;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "usr_id")
    private DeltaUsers user;

    /**
     * Creates an unsaved grant for the pair. The id stays null until the database assigns it on
     * insert.
     */
    public TpkgOutAccess(TpkgOut tpkgOut, DeltaUsers user) {
        this.tpkgOut = tpkgOut;
        this.user = user;
    }
}
