/*
 * Bank details as plain strings plus nested chief, accountant and control objects; Lombok
 * generates the accessors, equals, hashCode, toString and both constructors.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile.ko;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * signature.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BankDto {

    private String type;

    private String bic;

    private String name;

    private String code;

    private String binding;

    private String regnum;

    private String okpo;

    private String okato;

    private String ogrn;

    private String address;

    private ChiefDto chief;

    private AccountantDto accountant;

    private ControlDto control;

}
