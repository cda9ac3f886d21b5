/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (jsoncoreview): one section (role) of an
 * XBRL report as the XBRL core sends it in JSON:
 * {"id", "creationDate", "entryPoint", "taxonomyVersion", "reportParameters": {"refPeriodEnd": "yyyy-MM-dd", ...},
 *  "role": {"name", "label"}, "externalReferences": {"<key>": {"extList": "<list name>"}},
 *  "namespaces": {"prefix": "uri"}, "contexts": {"id": {"entityScheme", "entityId", "instant", "startDate",
 *  "endDate", "dimensions": {"prefix:Axis": "prefix:Member"}}}, "units": {"id": "measure"},
 *  "facts": [{"concept": "prefix:Name", "contextRef", "unitRef", "decimals", "value"}]}
 * plus "referenceBooks" ({list name: entries}) in the view VKORD hands to its front end. Other properties are kept.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.AbstractJson;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonCore extends AbstractJson {
    private String id;
    private String entryPoint;
    private Map<String, Object> reportParameters = new LinkedHashMap<>();
    private Map<String, Object> role;
    private Map<String, ExternalReference> externalReferences;
    private Map<String, String> namespaces = new LinkedHashMap<>();
    private Map<String, Context> contexts = new LinkedHashMap<>();
    private Map<String, String> units = new LinkedHashMap<>();
    private List<Fact> facts = new ArrayList<>();
    private Map<String, List<Map<String, String>>> referenceBooks;

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ExternalReference extends AbstractJson {
        private String extList;
    }

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Context extends AbstractJson {
        private String entityScheme;
        private String entityId;
        private String instant;
        private String startDate;
        private String endDate;
        private Map<String, String> dimensions = new LinkedHashMap<>();
    }

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Fact extends AbstractJson {
        private String concept;
        private String contextRef;
        private String unitRef;
        private String decimals;
        private String value;
    }
}
