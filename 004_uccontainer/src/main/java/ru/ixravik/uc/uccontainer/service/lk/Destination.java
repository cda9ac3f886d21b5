package ru.ixravik.uc.uccontainer.service.lk;

/**
 * Назначение: для своего(МПСО),вышестоящего(ОНФО) или подчиненного(ФОИВ) - тип ЛК
 *
 */
public enum Destination {
	/**
	 * Same order as listed in the type comment.
	 */
	MPSO,
	ONFO,
	FOIV
}
