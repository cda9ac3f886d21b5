package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.reactive.server.WebTestClient;

import ru.ixravik.uc.plugin.conveyor.dao.NsiRepStatusAgreement.NsiRepStatusEnum;
import ru.ixravik.uc.plugin.conveyor.dao.NsiRepTypeAgreement.NsiRepTypeEnum;
import ru.ixravik.uc.plugin.conveyor.dao.NsiVisaAgreement.NsiVisaEnum;

/** /report-agreements: serial agreement of a report by two users, reported to the shell. */
class AgreementTest extends ConveyorTestBase {

    private String createReport(String guid) {
        return (String) client().post().uri("/report-manager/create").bodyValue(ReportManagerTest.header("Согласование", guid))
                .exchange().expectBody(Map.class).returnResult().getResponseBody().get("data");
    }

    private WebTestClient.BodyContentSpec post(String uri) {
        return client().post().uri(uri).exchange().expectStatus().isOk().expectBody();
    }

    @Test
    @SuppressWarnings("unchecked")
    void agreesReportSeriallyAndTellsTheShell() {
        String id = createReport("GA");
        post("/report-agreements/addVisaAgreement?id_doc=" + id + "&usersId=ivanov,petrov")
                .jsonPath("$.data.visaAgreementDtoList.length()").isEqualTo(2);
        post("/report-agreements/updateAgreement?idDoc=" + id + "&repTypeAgreement=" + NsiRepTypeEnum.SERIAL.getCode() + "&checkSend=true")
                .jsonPath("$.data.reportAgreementDto.checkSend").isEqualTo(true);
        int sentBefore = SHELL.find("PUT", "/report-reestr-api/agreements").size();
        post("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=" + NsiRepStatusEnum.IN_PROGRESS.getCode())
                .jsonPath("$.data.visaAgreementDtoList[0].nsiVisaAgreement.code").isEqualTo(NsiVisaEnum.CONSIDERATION.getCode())
                .jsonPath("$.data.visaAgreementDtoList[1].nsiVisaAgreement.code").isEqualTo(NsiVisaEnum.NOT_REVIEWED.getCode());
        List<ShellStandIn.Request> sent = SHELL.find("PUT", "/report-reestr-api/agreements");
        assertThat(sent).hasSize(sentBefore + 1);
        assertThat(sent.get(sent.size() - 1).contentType()).startsWith("multipart/form-data");
        assertThat(sent.get(sent.size() - 1).body()).contains("name=\"agreements\"").contains("\"repAgreementStateId\":2");

        List<Map<String, Object>> visas = (List<Map<String, Object>>) ((Map<String, Object>) client().get()
                .uri("/report-agreements/getAgreement?id_doc=" + id).exchange().expectBody(Map.class).returnResult()
                .getResponseBody().get("data")).get("visaAgreementDtoList");
        for (Map<String, Object> visa : visas) {
            post("/report-agreements/updateVisa?id=" + visa.get("id") + "&visaAgreement=" + NsiVisaEnum.AGREED.getCode() + "&comment=ok");
        }
        client().post().uri("/report-agreements/getAgreementList").bodyValue(List.of(id)).exchange()
                .expectBody().jsonPath("$.data[0].reportAgreementDto.agreement").isEqualTo(true);
        client().post().uri("/report-manager/list?organization_guid=GA").exchange()
                .expectBody().jsonPath("$.data[0].agreementState").isEqualTo("AGREED");
        client().post().uri("/report-manager/list?organization_guid=GA&checkSend=false").exchange()
                .expectBody().jsonPath("$.totalCount").isEqualTo(0);
        client().get().uri("/report-agreements/getUsersListWithAccess?idDoc=" + id).exchange()
                .expectBody().jsonPath("$.resultCode").isEqualTo(0);
    }

    @Test
    void refusesStartWithoutVisasAndUnknownStatus() {
        String id = createReport("GB");
        post("/report-agreements/updateAgreement?idDoc=" + id + "&repTypeAgreement=" + NsiRepTypeEnum.PARALLEL.getCode());
        post("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=" + NsiRepStatusEnum.IN_PROGRESS.getCode())
                .jsonPath("$.resultCode").isEqualTo(1).jsonPath("$.message").isEqualTo("Нет виз на согласование");
        post("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=9").jsonPath("$.resultCode").isEqualTo(1);
        post("/report-agreements/updateVisa?id=987654&visaAgreement=3").jsonPath("$.resultCode").isEqualTo(1);
    }
}
