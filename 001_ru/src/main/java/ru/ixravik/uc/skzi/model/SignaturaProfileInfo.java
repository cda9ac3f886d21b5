/*
 * Lombok data holder for an indexed profile and its three store values.
 */
package ru.ixravik.uc.skzi.model;

import lombok.Data;

@Data
public class SignaturaProfileInfo {

    private Integer index;
    private String profile;
    private String psestore;
    private String localstore;
    private String ldapstore;
}
