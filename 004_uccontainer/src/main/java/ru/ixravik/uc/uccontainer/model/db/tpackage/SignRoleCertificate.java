/*
 * Maps a link row that ties one private certificate to one signer role, with both loaded eagerly.
 * The type is deprecated for removal, so compilers warn where it is used.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import ru.ixravik.uc.uccontainer.model.db.PrivateCertificate;

/**
 * Marked for removal, as its repository is: link of a private certificate to a signer role.
 */
@Entity
@Table(schema = "uncl_core", name = "sign_role_certificate")
@Getter
@Setter
@NoArgsConstructor
@Deprecated(forRemoval = true)
public class SignRoleCertificate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * This end is one-to-one through private_certificate_id, while the role end is many-to-one, so
     * several links may share one role.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "private_certificate_id")
    private PrivateCertificate privateCertificate;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_type_role_id")
    private SignTypeRole signTypeRole;
}
