/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (jsoncoreview): turns a section as the
 * XBRL core sends it into the view VKORD's front end shows (reference books attached, and whether the front end
 * is to draw the merged forms), and the front end's edited view back into the core's form for Document/Update.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.TransformException;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;
import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;

public final class TransformService {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SHOW_EXTENDED_FORMS = "showExtendedForms";

    private TransformService() {
    }

    public static AbstractJson transform(JsonCore core, Map<String, List<Map<String, String>>> referenceBooks)
            throws TransformException {
        return transform(core, referenceBooks, false);
    }

    public static AbstractJson transform(JsonCore core, Map<String, List<Map<String, String>>> referenceBooks,
                                         boolean showExtendedForms) throws TransformException {
        JsonCore view;
        try {
            view = MAPPER.convertValue(core, JsonCore.class);
        } catch (IllegalArgumentException e) {
            throw new TransformException("Не удалось преобразовать раздел отчета: " + e.getMessage(), e);
        }
        view.setOther(SHOW_EXTENDED_FORMS, showExtendedForms);
        view.setReferenceBooks(referenceBooks == null ? null : new LinkedHashMap<>(referenceBooks));
        return view;
    }

    /** The front end's edited view (JSON text) back in the core's form: what only the view carries is dropped. */
    public static AbstractJson transform(String viewJson) throws TransformException {
        JsonCore core = (JsonCore) AbstractJson.createFile(viewJson);
        core.setReferenceBooks(null);
        core.getOther().remove(SHOW_EXTENDED_FORMS);
        return core;
    }
}
