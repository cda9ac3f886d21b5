/*
 * Maps one grant of a shell function to a shell role in uncl_core.role_func; a role with several
 * functions has several rows.
 */
package ru.ixravik.uc.uccontainer.model.db.security;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Функция оболочки, доступная роли оболочки shellRoleId.
 */
@Entity
@Table(schema = "uncl_core", name = "role_func")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleFunc {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Plain Integer role id with no JPA association.
     */
    private Integer shellRoleId;
    /**
     * Required function loaded eagerly, together with its ancestor chain through ShellFunc.parent.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "func_id")
    private ShellFunc func;
}
