/*
 * Parses JSON strings into GroupDE, SortDE, FilterDE and FilterDto objects through one shared
 * static Jackson ObjectMapper. Each method returns null for null or empty input and lets
 * JsonProcessingException escape on malformed JSON.
 */
package ru.ixravik.uc.uccontainer.service.logger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import ru.ixravik.uc.uccontainer.model.dto.FilterDto;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.FilterDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.GroupDE;
import ru.ixravik.uc.uccontainer.model.dto.devextreme.SortDE;

public class LoggerUtils {
    private static ObjectMapper objectMapper = new ObjectMapper();

    public static List<GroupDE> jsonToGroupDEList(String jsonGroupDE) throws JsonProcessingException {
        if (jsonGroupDE != null && !jsonGroupDE.isEmpty()){
            // The anonymous TypeReference keeps the element type at runtime, so Jackson builds
            // GroupDE objects rather than plain maps.
            return objectMapper.readValue(jsonGroupDE, new TypeReference<List<GroupDE>>() {});
        }
        return null;
    }
    public static List<SortDE> jsonToSortDEList(String jsonSortDE) throws JsonProcessingException {
        if (jsonSortDE != null && !jsonSortDE.isEmpty()){
            return objectMapper.readValue(jsonSortDE, new TypeReference<List<SortDE>>() {});
        }
        return null;
    }
    public static FilterDE jsonToFilterDE(String jsonFilterDE) throws JsonProcessingException {
        if (jsonFilterDE != null && !jsonFilterDE.isEmpty()){
            // The filter must be a flat JSON array of strings; for example, ["name","=","x"]
            // becomes a FilterDE over three items.
            List<String> itemsList = objectMapper.readValue(jsonFilterDE, new TypeReference<List<String>>() {});
            return new FilterDE(itemsList);
        }
        return null;
    }
    public static FilterDto jsonToFilterDTO(String jsonFilter) throws JsonProcessingException {
        if (jsonFilter != null && !jsonFilter.isEmpty()){
            // A JSON object becomes a string-to-string map passed as FilterDto's second argument,
            // with null as the first. A whitespace-only string is not empty and still reaches the
            // parser.
            return new FilterDto(null, objectMapper.readValue(jsonFilter, new TypeReference<Map<String, String>>() {}));
        }
        return null;
    }
}
