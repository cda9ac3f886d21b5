/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (jsoncoreview): one section (role) of an
 * XBRL report as the XBRL core sends it in JSON. Shape:
 * {"reportId", "entryPoint", "role": {"name", "label", "uri"}, "reportParameters": {"refPeriodEnd": "yyyy-MM-dd", ...},
 *  "externalReferences": {"<concept>": {"extList": "<list name>"}},
 *  "facts": [{"concept": "prefix:Name", "label", "rcCode", "period": "yyyy-MM-dd" or "yyyy-MM-dd/yyyy-MM-dd",
 *             "dimensions": {"prefix:Axis": "prefix:Member"}, "unit": "iso4217:RUB", "decimals", "value", "extendedForm"}]}
 * plus "referenceBooks" ({list name: entries}) in the view VKORD hands to its front end. Other properties are kept.
 */
package ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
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
    private String reportId;
    private String entryPoint;
    private Map<String, Object> role;
    private Map<String, Object> reportParameters = new LinkedHashMap<>();
    private Map<String, ExternalReference> externalReferences;
    private List<Fact> facts = new ArrayList<>();
    private Map<String, List<Map<String, String>>> referenceBooks;

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ExternalReference {
        private String extList;
        private final Map<String, Object> other = new LinkedHashMap<>();

        @JsonAnySetter
        public void setOther(String name, Object value) {
            other.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getOther() {
            return other;
        }
    }

    @Getter
    @Setter
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class Fact {
        private String concept;
        private String label;
        private String rcCode;
        private String period;
        private Map<String, String> dimensions;
        private String unit;
        private String decimals;
        private String value;
        private Boolean extendedForm;
        private final Map<String, Object> other = new LinkedHashMap<>();

        @JsonAnySetter
        public void setOther(String name, Object value) {
            other.put(name, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getOther() {
            return other;
        }
    }
}
