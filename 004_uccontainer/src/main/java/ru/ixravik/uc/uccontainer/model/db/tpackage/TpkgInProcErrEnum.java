/*
 * Enum of processing errors, covering XSD validation, Base64 decoding and missing or unreadable
 * status.xml, ESODReceipt.xml and IESr2Protocol.xml files, each with id, short code and Russian
 * description.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import lombok.Getter;

@Getter
public enum TpkgInProcErrEnum {
	VALIDATION_ERROR(1, "er","Ошибка проверки по схеме XSD"),
	BASE64_ERROR(2, "64", "Ошибка декодирования из BASE64"),
	STATUS_XML_NOT_FOUND(3, "nf","Отсутствует файл(ы) status.xml и/или status.xml.sig"),
	STATUS_UNDEFINED(4, "ns","Невозможно идентифицировать статус из файла status.xml"),
	ESODRECEIPT_XML_NOT_FOUND(5, "en","Отсутствует файл(ы) ESODReceipt.xml и/или ESODReceipt.xml.sig"),
	RESULT_CODE_UNDEFINED(6, "ei","Невозможно идентифицировать код результата из файла ESODReceipt.xml"),
	PROTOCOL_NOT_FOUND(7, "np","Отсутствует файл(ы) IESr2Protocol.xml и/или IESr2Protocol.xml.sig");

	/**
	 * Not final, but only getters are generated, so the values stay as the constructor set them.
	 */
	private int id;
	private String code;
	private String name;

	TpkgInProcErrEnum(int id, String code, String name) {
		this.id = id;
		this.code = code;
		this.name = name;
	}

	/**
	 * Linear scan by id; ids outside 1–7, including 0, yield null.
	 */
	public static TpkgInProcErrEnum getById(int id) {
		for (TpkgInProcErrEnum err : TpkgInProcErrEnum.values()) {
			if (err.getId() == id) {
				return err;
			}
		}
		return null;
	}

}
