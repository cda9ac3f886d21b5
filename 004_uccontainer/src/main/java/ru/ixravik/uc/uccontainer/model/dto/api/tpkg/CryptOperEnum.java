/*
 * Six crypto operation kinds that CryptoOrder carries to choose an action.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

public enum CryptOperEnum {
	SIG,
	CHECK_SIG,
	SIG_ATT,
	CHECK_SIG_ATT,
	ENCRYPT,
	DECRYPT
}
