/*
 * Links a signing option to one signer role through two foreign-key columns. Both sides load
 * eagerly, so reading a link also reads the option and the role.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Роль подписанта, входящая в вариант подписания.
 */
@Entity
@Table(schema = "uncl_core", name = "sign_option_roles")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignOptionRoles {
    /**
     * The id is assigned; there is no generator.
     */
    @Id
    private Long id;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_option_id")
    private SignOption signOption;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_type_role_id")
    private SignTypeRole signTypeRole;
}
