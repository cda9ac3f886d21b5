/*
 * Holds a static helper that strips a string prefix.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils;

public class StringExtension {

    // Обрезка префикса до первого подчёркивания включительно
    public static String getSubstringAfterUnderlining(String input) {
        int index = input.indexOf('_');
        // For example, "ab_c_d" gives "c_d"; input without '_' is returned unchanged.
        return index != -1 ? input.substring(index + 1) : input;
    }
}
