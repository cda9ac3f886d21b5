/*
 * Enum of package states, numbered 0–9, from receipt through error states to the various unpacked
 * message kinds. Codes differ from the file-state enum: here "es" is SKZI_ERROR, there it is
 * STRUCT_ERROR.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.Getter;

@Getter
public enum TpkgInStateEnum {
	RECEIVED(0, "re","Получен"),
	STRUCT_ERROR(1, "er","Ошибка структуры"),
	SKZI_ERROR(2, "es","Ошибка СКЗИ"),
	TKVIT_UNPACKED(3, "ut","Распакован Тквит"),
	IES_1_UNPACKED(4, "u1","Распакован ИЭС 1"),
	IES_2_UNPACKED(5, "u2","Распакован ИЭС 2"),
	IES_Z_UNPACKED(6, "z","Распакован ИЭСз"),
	IES_R1_UNPACKED(7, "r1","Распакован ИЭСр1"),
	IES_R2_UNPACKED(8, "r2","Распакован ИЭСр2"),
	IESS1_UNPACKED(9, "x","Распакован ИЭСс1");

	private int id;
	private String code;
	private String name;

	TpkgInStateEnum(int id, String code, String name) {
		this.id = id;
		this.code = code;
		this.name = name;
	}

	/**
	 * Returns the constant whose id matches, or null when none does, e.g. getById(10).
	 */
	public static TpkgInStateEnum getById(int id) {
		for (TpkgInStateEnum state : TpkgInStateEnum.values()) {
			if (state.getId() == id) {
				return state;
			}
		}
		return null;
	}
}
