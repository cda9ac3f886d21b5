/*
 * Loads every reference book named in a JsonCore's external references through
 * ReferenceBookController, dated at the report's refPeriodEnd, and returns them keyed by the
 * lowercased list name in reference order.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import ru.ixravik.descartes.xbrl.libs.jsoncoreview.model.jsoncore.JsonCore;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers.ReferenceBookController;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.utils.StringExtension;

@Slf4j
@Service
@RequiredArgsConstructor
public class ReferenceBookService {
    private final ReferenceBookController referenceBookControllerClient;

    public Map<String, List<Map<String, String>>> getReferenceBook(JsonCore jsonCore) {
        var refPeriodEnd = (String) jsonCore.getReportParameters().get("refPeriodEnd");
        if (jsonCore.getExternalReferences() != null && !jsonCore.getExternalReferences().isEmpty()) {
            // Absent refPeriodEnd means today; a present one must be ISO yyyy-MM-dd, and a parse
            // failure here is outside the per-reference catch, so it propagates.
            var actualDate = refPeriodEnd == null ? LocalDate.now() : LocalDate.parse(refPeriodEnd);
            Map<String, List<Map<String, String>>> result = new LinkedHashMap<>();
            for (var extRef : jsonCore.getExternalReferences().values()) {
                try {
                    // Lowercases the name inside the JsonCore itself, so the map key and later
                    // readers of jsonCore see the lowercase name.
                    extRef.setExtList(extRef.getExtList().toLowerCase(Locale.ROOT));
                    final var referenceName = StringExtension.getSubstringAfterUnderlining(extRef.getExtList());
                    final var referenceBook = referenceBookControllerClient.getReferenceBook(referenceName, -1, actualDate);
                    result.put(extRef.getExtList(), referenceBook);
                } catch (Exception exception) {
                    log.error("Ошибка получения справочника - {}.  Причина - {}", extRef.getExtList(),
                            exception.getMessage());
                }
            }
            // An empty result becomes null, the same as having no external references.
            return result.isEmpty() ? null : result;
        }
        return null;
    }
}
