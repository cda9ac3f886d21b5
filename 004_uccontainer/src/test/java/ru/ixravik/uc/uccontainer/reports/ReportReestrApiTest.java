package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

class ReportReestrApiTest extends ReportsTestBase {

    private Long createReport(String formCode) {
        return rest.postForObject("/report-reestr-api", Map.of("formCode", formCode, "bic", "044525000",
                "dateReport", "2026-12-01", "pluginId", "325476", "repName", "Отчет " + formCode, "statusReport", 1, "signOptionId", 3), Long.class); // the conveyor's sign option
    }

    private Map<String, Object> putAgreements(Object id, int state, List<Map<String, Object>> agreements) {
        Map<String, Object> dto = Map.of("id", id, "repAgreementStateId", state, "repAgreements", agreements);
        return call(HttpMethod.PUT, "/report-reestr-api/agreements", part("agreements", dto, MediaType.APPLICATION_JSON, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void conveyorAgreementsUpdateTheReportAndItsUsersStates() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        Long id = createReport(formCode);

        Map<String, Object> reply = putAgreements(id, 2, List.of(Map.of("uid", "u1", "repAgreementStateId", 3),
                Map.of("uid", "u2", "repAgreementStateId", 2)));
        assertThat(reply.get("resultCode")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select rep_agreement_state from uncl_core.report where id = ?", Integer.class, id)).isEqualTo(2);
        assertThat(jdbc.queryForList("select userid || ':' || rep_agreement_state_id from uncl_core.rep_agreement where rep_id = ? order by userid",
                String.class, id)).containsExactly("u1:3", "u2:2");

        // a later send updates the users it names and drops those it no longer names
        putAgreements(id, 3, List.of(Map.of("uid", "u2", "repAgreementStateId", 3)));
        assertThat(jdbc.queryForList("select userid || ':' || rep_agreement_state_id from uncl_core.rep_agreement where rep_id = ?",
                String.class, id)).containsExactly("u2:3");
        assertThat(jdbc.queryForObject("select rep_agreement_state from uncl_core.report where id = ?", Integer.class, id)).isEqualTo(3);

        // the UI shows the report's agreement
        Map<String, Object> ui = (Map<String, Object>) call(HttpMethod.GET, "/report-form/" + id + "/agreements", null).get("data");
        assertThat(ui.get("repAgreementState")).isEqualTo("AGREED");
        assertThat((List<Map<String, Object>>) ui.get("repAgreements")).singleElement()
                .satisfies(a -> assertThat(a).containsEntry("uid", "u2").containsEntry("agreementStateName", "Согласован"));
    }

    @Test
    void agreementsOfAReportNeverSentAreRefused() {
        assertThat(putAgreements(0, 2, List.of()).get("resultCode")).isEqualTo(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportIsFoundByItsFourKeysAndListedInTheUi() {
        String formCode = "F" + UUID.randomUUID().toString().substring(0, 8);
        Long id = createReport(formCode);
        Map<?, ?> found = rest.getForObject("/report-reestr-api/seek-by-4?formCode={f}&bic=044525000&dateReport=01.12.2026&pluginId=325476",
                Map.class, formCode);
        assertThat(found.get("id")).isEqualTo(id.intValue());
        // only reports formed and later count as formed
        assertThat(rest.getForObject("/report-reestr-api/is-formed-by-4?formCode={f}&bic=044525000&dateReport=01.12.2026&pluginId=325476",
                Boolean.class, formCode)).isFalse();

        Map<String, Object> list = call(HttpMethod.PUT, "/report-form/reports?showArchived=true", Map.of());
        assertThat((List<Map<String, Object>>) list.get("data")).anySatisfy(r -> assertThat(r.get("formCode")).isEqualTo(formCode));
    }

    @Test
    void uiMarksAReportDeletedThenRemovesItAndExportsTheListToExcel() {
        Long id = createReport("F" + UUID.randomUUID().toString().substring(0, 8));
        assertThat(call(HttpMethod.DELETE, "/report-form/report-instances?ids=" + id, null).get("resultCode")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select status_report from uncl_core.report where id = ?", Integer.class, id)).isEqualTo(5);
        assertThat(call(HttpMethod.DELETE, "/report-form/report-instances?ids=" + id, null).get("resultCode")).isEqualTo(0);
        assertThat(jdbc.queryForObject("select count(*) from uncl_core.report where id = ?", Integer.class, id)).isZero();
        assertThat(call(HttpMethod.DELETE, "/report-form/report-instances?ids=" + id, null).get("resultCode")).isEqualTo(1);

        byte[] xlsx = rest.exchange("/report-form/download-excel?fileName=r.xlsx&showArchived=true", HttpMethod.PUT,
                new HttpEntity<>(Map.of()), byte[].class).getBody();
        assertThat(new String(xlsx, 0, 2)).isEqualTo("PK");
    }
}
