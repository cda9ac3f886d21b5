/*
 * Operation kinds stored in CryptOper.operName and CryptoOrderAdapter.cryptOperEnum.
 */
package ru.ixravik.uc.skzi.model;

public enum CryptOperEnum{
    SIG,CHECK_SIG, SIG_ATT, CHECK_SIG_ATT, ENCRYPT, DECRYPT, ENC_SIG
}
