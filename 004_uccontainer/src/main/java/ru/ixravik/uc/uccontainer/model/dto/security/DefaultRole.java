/*
 * Turns a dotted role string into a Russian display name. It reads only the segment after the last
 * dot, so the prefix is ignored.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

import java.util.HashMap;
import java.util.Map;

public class DefaultRole {

    public static final String SHELL_PREFIX = "Delta.Shell";
    public static final String DELTA_PREFIX = "Delta";

    public static final String ADMIN = "Admin";
    public static final String AIB = "AIB";
    public static final String OPERATOR = "Operator";
    public static final String ROOT = "Root";
    public static final String READER = "Reader";

     /**
      * Keys are stored upper-cased, so together with the upper-casing in translateRole the lookup
      * ignores case.
      */
     private static Map<String, String> translator = new HashMap<>();

    static {
        translator.put(ADMIN.toUpperCase(), "Администратор");
        translator.put(AIB.toUpperCase(), "АИБ");
        translator.put(OPERATOR.toUpperCase(), "Оператор");
        translator.put(ROOT.toUpperCase(), "Суперпользователь");
        translator.put(READER.toUpperCase(), "Читатель");
    }

    public static String translateRole(String role) {
        // "Delta.Shell.Admin" yields "ADMIN"; with no dot, lastIndexOf gives -1, plus 1 is 0, so
        // the whole string is used; a null role throws.
        String roleName = role.substring(role.lastIndexOf(".") + 1).toUpperCase();
        String result = translator.get(roleName);
        // An unknown role name is returned as given, not as the upper-cased segment.
        if (result == null) {
            return role;
        }
        return result;
    }
}
