/*
 * Maps a row that ties a signing option to two signer roles, read from three foreign-key columns.
 * All three references load together with the row.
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
 * Взаимоисключающие роли варианта подписания: подпись роли signTypeRole снимает требование подписи роли delSignTypeRole.
 */
@Entity
@Table(schema = "uncl_core", name = "sign_option_roles_xor")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignOptionRolesXor {
    @Id
    private Long id;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_option_id")
    private SignOption signOption;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sign_type_role_id")
    private SignTypeRole signTypeRole;
    /**
     * Joins through del_sign_type_role_id to the same sign_type_role table as signTypeRole, so
     * both ends are SignTypeRole rows.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "del_sign_type_role_id")
    private SignTypeRole delSignTypeRole;
}
