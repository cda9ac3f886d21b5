/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel): the structure of one table
 * (section) of an entry point as the XBRL core gives it (EntryPoint/StructureTablesWithUT, keyed by the
 * section name). Shape: {"name", "label", "role", "concepts": ["prefix:Name", ...],
 * "namespaces": {"prefix": "namespace URI"}} — the concepts a sheet may hold and the namespaces of every
 * prefix its concepts, axes and members use.
 */
package ru.ixravik.descartes.xbrl.libs.excel.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UnidataTemplatesTable {
    private String name;
    private String label;
    private String role;
    private List<String> concepts = new ArrayList<>();
    private Map<String, String> namespaces = new LinkedHashMap<>();
}
