/*
 * Archive file formats whose toString returns the lowercase constant name.
 */
package ru.ixravik.uc.uccontainer.model;

public enum LogArchiveFileFormats {
	xlsx,
	xls,
	csv
	;
	public String toString() {
		return super.toString().toLowerCase();
	}
}
