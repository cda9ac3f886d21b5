/*
 * Assigns one user as a signer for one signature of an outgoing package. Both references are
 * required and load eagerly, so reading an assignment also loads the signature with its role and
 * its attached records.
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
 * Пользователь, назначенный подписантом подписи исходящей т-упаковки.
 */
@Entity
@Table(schema = "uncl_core", name = "tpkg_out_sign_user")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutSignUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "tpkg_out_sign_id")
    private TpkgOutSign tpkgOutSign;
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "usr_id")
    private DeltaUsers user;

    /**
     * Creates an unsaved assignment for the pair and leaves the id for the database to generate on
     * insert.
     */
    public TpkgOutSignUser(TpkgOutSign tpkgOutSign, DeltaUsers user) {
        this.tpkgOutSign = tpkgOutSign;
        this.user = user;
    }
}
