/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (jsoncoreview), which VKORD imports
 * and which can't be had here: the base of the JSON views of an XBRL report section. Written from
 * VKORD's calls; only the members it uses. Properties the model does not name are kept and written back.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.crypto.dsig.TransformException;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;

public abstract class AbstractJson {

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> other = new LinkedHashMap<>();

    /** Reads the JSON text of one report section as the XBRL core gives it (a {@link JsonCore}). */
    public static AbstractJson createFile(String json) throws TransformException {
        try {
            return MAPPER.readValue(json, JsonCore.class);
        } catch (Exception e) {
            throw new TransformException("Не удалось прочитать JSON раздела отчета: " + e.getMessage(), e);
        }
    }

    @JsonAnySetter
    public void setOther(String name, Object value) {
        other.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }
}
