/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel): the structure of one table (role) of
 * an entry point as the XBRL core gives it (EntryPoint/StructureTablesWithUT, keyed by role):
 * {"role", "label", "entryPoint", "periodStart", "periodEnd",
 *  "concepts": [{"namespace", "name", "type", "periodType"}]} — the concepts a sheet of that role may hold.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UnidataTemplatesTable {
    private String role;
    private String label;
    private String entryPoint;
    private String periodStart;
    private String periodEnd;
    private List<Concept> concepts = new ArrayList<>();

    @Data
    @NoArgsConstructor
    public static class Concept {
        private String namespace;
        private String name;
        private String type;
        private String periodType;
    }
}
