/*
 * Enum constants print as lowercase names, e.g. UNCL_CORE becomes uncl_core.
 */
package ru.ixravik.uc.uccontainer.utils;

public enum Schema {
    UNCL_CORE, UNCL_NSI;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
