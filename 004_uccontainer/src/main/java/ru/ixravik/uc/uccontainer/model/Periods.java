/*
 * Named periods, each with a day count that getByDays maps back.
 */
package ru.ixravik.uc.uccontainer.model;

public enum Periods {
	NEVER(0), DAY(1), WEEK(7), MONTH(30), QUARTER(91), HALFYEAR(182), YEAR(365)
	;
	private int days;
	public String toString() {
		return super.toString().toLowerCase();
	}
	Periods(int days) {
		this.days = days;
	}
	public int getDays() {
		return days;
	}
	/**
	 * Does a linear search and returns null for an unmatched count, such as getByDays(14).
	 */
	public static Periods getByDays(int days) {
		for (Periods e : Periods.values())
			if(e.days == days) return e;
		return null;
	}
}
