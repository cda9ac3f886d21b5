/*
 * Maps a signer-role reference row with an assigned id, which the other entities here join to
 * through sign_type_role_id. The builder allows roles to be created field by field.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Роль подписанта (справочник uncl_core.sign_type_role, ids как в {@link SignTypeRoleEnum}).
 */
@Entity
@Table(schema = "uncl_core", name = "sign_type_role")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SignTypeRole {
    @Id
    private Integer id;
    private String name;
    /** 1 - роль действует */
    private Integer actual;
}
