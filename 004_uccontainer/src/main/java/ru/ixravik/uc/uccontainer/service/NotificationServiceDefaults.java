/*
 * Keeps one process-wide table that maps setting codes, all prefixed SHL_, to integer flags that
 * are either 0 or 1. A static initializer fills the table once, when the class is first loaded, so
 * readers need no instance and no setup call. The map is public and mutable, so any later put or
 * remove is seen by every reader in the JVM.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.HashMap;

public final class NotificationServiceDefaults {
    /**
     * HashMap.get returns null for a code that is not listed here, so a caller that unboxes the
     * result to int gets a NullPointerException rather than a 0.
     */
    public static final HashMap<String, Integer> settingStates = new HashMap<>();

    static {
        // Every key below is distinct and each one gets a single put, so no entry overwrites
        // another. Adding a code that is already present would silently replace its earlier flag.
        settingStates.put("SHL_COMMON", 0);
        settingStates.put("SHL_START", 0);
        settingStates.put("SHL_EXIT", 1);
        settingStates.put("SHL_MANUAL_ARCHIVE_LOG", 1);
        settingStates.put("SHL_PLUGIN_CONTROL", 0);
        settingStates.put("SHL_GET_LIST_PLUG", 0);
        settingStates.put("SHL_INST_PLUG", 1);
        settingStates.put("SHL_UPD_PLUG", 0);
        settingStates.put("SHL_DEL_PLUG", 1);
        settingStates.put("SHL_ACTIV_PLUG", 1);
        settingStates.put("SHL_DEACTIV_PLUG", 1);
        settingStates.put("SHL_EXT_CHECK_PACKAGE", 0);
        settingStates.put("SHL_EXT_GET_INFO", 0);
        settingStates.put("SHL_UPD_SHL", 0);
        settingStates.put("SHL_NSI_META_CONTROL", 0);
        settingStates.put("SHL_ED_CONTROL", 0);
        settingStates.put("SHL_GET_LIST_OUT_TPKG", 0);
        settingStates.put("SHL_PACK_TK", 1);
        settingStates.put("SHL_PACK_TK_DISK", 1);
        settingStates.put("SHL_SEND_TK_SEP", 1);
        settingStates.put("SHL_SEND_TK_DIR", 1);
        settingStates.put("SHL_GET_LIST_OUT_TPKG_FILES", 0);
        settingStates.put("SHL_GET_LIST_IN_TPKG", 0);
        settingStates.put("SHL_RECEIV_TKVIT_SEP", 0);
        settingStates.put("SHL_RECEIV_TPKG_IN_SEP", 1);
        settingStates.put("SHL_SVK_TELNET", 1);
        settingStates.put("SHL_UNPACK_TKVIT", 0);
        settingStates.put("SHL_ACCEPT_TKVIT_TK", 0);
        settingStates.put("SHL_ACCEPT_TKVIT_OES", 0);
        settingStates.put("SHL_RECEIV_IES1IES2_SEP", 0);
        settingStates.put("SHL_UNPACK_IES1IES2", 1);
        settingStates.put("SHL_ACCEPT_IES1IES2_OES", 0);
        settingStates.put("SHL_GET_LIST_IN_TPKG_FILES", 0);
        settingStates.put("SHL_DEL_IN_TPKG", 0);
        settingStates.put("SHL_TECH_NOTIF", 1);
        settingStates.put("SHL_REQ_TECH_NOTIF", 0);
        settingStates.put("SHL_TECH_NOTIF_EVENT_FEED", 1);
        settingStates.put("SHL_GET_LIST_NSI", 0);
        settingStates.put("SHL_LOAD_NSI", 0);
        settingStates.put("SHL_UPD_NSI", 1);
        settingStates.put("SHL_DEL_NSI", 0);
        settingStates.put("SHL_GET_LIST_DATA_NSI", 0);
        settingStates.put("SHL_ADD_DATA_NSI", 0);
        settingStates.put("SHL_UPD_DATA_NSI", 0);
        settingStates.put("SHL_DEL_DATA_NSI", 0);
        settingStates.put("SHL_GET_LIST_META", 0);
        settingStates.put("SHL_CHECK_META", 0);
        settingStates.put("SHL_LOAD_META", 0);
        settingStates.put("SHL_UPD_META", 0);
        settingStates.put("SHL_DEL_META", 0);
    }

}
