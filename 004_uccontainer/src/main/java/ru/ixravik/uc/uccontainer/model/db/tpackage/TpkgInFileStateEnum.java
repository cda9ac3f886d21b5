/*
 * Enum of file states, each carrying a numeric id, a two-letter code and a Russian display name,
 * with MUTCHED as an alias for ACKNOWLEDGED.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public enum TpkgInFileStateEnum {
	RECEIVED(0, "re","Получен"),
	STRUCT_ERROR(1, "es","Ошибка структуры"),
	NOT_ACKNOWLEDGED(2, "pr","Не сквитирован"),
	ACKNOWLEDGED(3, "pk","Сквитирован"),
	SKZI_ERROR(4, "ee","Ошибка СКЗИ");

	/** Сквитирован: квитанция сопоставлена с исходящей упаковкой */
	public static final TpkgInFileStateEnum MUTCHED = ACKNOWLEDGED;

	private final int id;
	private final String code;
	private final String name;

	/**
	 * Scans values() comparing ids; an unknown id such as 5 or -1 returns null rather than
	 * throwing.
	 */
	public static TpkgInFileStateEnum getById(int id) {
		for (TpkgInFileStateEnum state : TpkgInFileStateEnum.values()) {
			if (state.getId() == id) {
				return state;
			}
		}
		return null;
	}
}
