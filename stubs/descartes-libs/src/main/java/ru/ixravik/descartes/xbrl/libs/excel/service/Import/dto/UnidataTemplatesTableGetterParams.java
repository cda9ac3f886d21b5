/*
 * Stand-in for the maker's library ru.ixravik.descartes.xbrl.libs (excel): what the Excel import asks the
 * XBRL core for (EntryPoint/StructureTablesWithUT): the entry point and the period (yyyy-MM-dd) read from
 * the workbook's "Параметры" sheet.
 */
package ru.ixravik.descartes.xbrl.libs.excel.service.Import.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UnidataTemplatesTableGetterParams {
    private final String entryPoint;
    private final String periodStart;
    private final String periodEnd;
}
