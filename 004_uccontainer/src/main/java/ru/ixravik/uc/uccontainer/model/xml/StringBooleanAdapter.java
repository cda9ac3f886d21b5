/*
 * JAXB adapter between XML text and Boolean: it reads case-insensitively and always writes
 * lowercase literals.
 */
package ru.ixravik.uc.uccontainer.model.xml;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StringBooleanAdapter extends XmlAdapter<String, Boolean>{
    @Override
    public Boolean unmarshal(String s) throws Exception {
        // Only "true" in any letter case gives true; "yes", "1" or "TRUE " with a trailing space
        // all give false.
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public String marshal(Boolean aBoolean) throws Exception {
        // A null Boolean is written as "false" rather than omitted.
        if (Boolean.TRUE.equals(aBoolean)) {
            return "true";
        } else {
            return "false";
        }

    }
}
