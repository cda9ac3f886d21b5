/*
 * Maps one allowed pairing of signer roles in uncl_core.signer_overlap, with both roles referenced
 * by Integer ids.
 */
package ru.ixravik.uc.uccontainer.model.db.signer;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Допустимое совмещение ролей: замещающий по роли signTypeRoleId может замещать и роль
 * overlapSignTypeRoleId.
 */
@Entity
@Table(schema = "uncl_core", name = "signer_overlap")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignerOverlap {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The pairing is directional: a row from role A to role B lets a holder of A also cover B, and
     * the reverse needs its own row.
     */
    private Integer signTypeRoleId;
    private Integer overlapSignTypeRoleId;
}
