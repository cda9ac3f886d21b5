/*
 * Sort directions whose toString returns the lowercase constant name.
 */
package ru.ixravik.uc.uccontainer.model;

public enum SortingOrder {
    ascend,
    descend
    ;
    public String toString() {
        return super.toString().toLowerCase();
    }
}
