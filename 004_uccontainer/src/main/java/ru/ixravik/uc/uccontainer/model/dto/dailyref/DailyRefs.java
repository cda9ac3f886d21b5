/*
 * Holds the host prefix shared by the link builders; updateHost replaces it for every later call.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

public abstract class DailyRefs {
    public static String CBR_LINK = "https://ixravik.ru";

    public static void updateHost(String cbrRuHost) {
        CBR_LINK = cbrRuHost;
    }
}
