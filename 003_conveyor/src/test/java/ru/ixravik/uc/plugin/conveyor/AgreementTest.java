/*
 * Integration tests for report agreement, driven over HTTP against the running conveyor. They
 * check both the JSON replies and the PUT requests that SHELL records. Each test makes its reports
 * under its own organization guid, so list queries by organization see only that test's report.
 * SHELL keeps every request of the run, so sends are checked as a count delta taken just before
 * the step under test. Refusals are expected as HTTP 200 with resultCode 1 rather than as error
 * statuses.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;

import ru.ixravik.uc.plugin.conveyor.dao.NsiRepStatusAgreement.NsiRepStatusEnum;
import ru.ixravik.uc.plugin.conveyor.dao.NsiRepTypeAgreement.NsiRepTypeEnum;
import ru.ixravik.uc.plugin.conveyor.dao.NsiVisaAgreement.NsiVisaEnum;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NfoTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellRepAgreementState;
import ru.ixravik.uc.plugin.conveyor.service.AgreementService;

/** /report-agreements: serial agreement of a report by two users, reported to the shell. */
class AgreementTest extends ConveyorTestBase {
    @Autowired
    NfoTypeRepository nfoTypeRepository;
    @Autowired
    AgreementService agreementService;

    /**
     * Returns the id that the create call puts in data. The header map comes from
     * ReportManagerTest with the given organization guid.
     */
    private String createReport(String guid) {
        return (String) client().post().uri("/report-manager/create").bodyValue(ReportManagerTest.header("Согласование", guid))
                .exchange().expectBody(Map.class).returnResult().getResponseBody().get("data");
    }

    /**
     * Posts with no body and requires HTTP 200, leaving checks on the JSON to the caller.
     */
    private WebTestClient.BodyContentSpec post(String uri) {
        return client().post().uri(uri).exchange().expectStatus().isOk().expectBody();
    }

    @Test
    @SuppressWarnings("unchecked")
    void agreesReportSeriallyAndTellsTheShell() {
        String id = createReport("GA");
        post("/report-agreements/addVisaAgreement?id_doc=" + id + "&usersId=ivanov,petrov")
                .jsonPath("$.data.visaAgreementDtoList.length()").isEqualTo(2);
        // Sets the SERIAL type with checkSend=true, and the reply must echo checkSend.
        post("/report-agreements/updateAgreement?idDoc=" + id + "&repTypeAgreement=" + NsiRepTypeEnum.SERIAL.getCode() + "&checkSend=true")
                .jsonPath("$.data.reportAgreementDto.checkSend").isEqualTo(true);
        // Taken here so that sends from other tests sharing SHELL are not counted.
        int sentBefore = SHELL.find("PUT", "/report-reestr-api/agreements").size();
        // Starting a serial agreement puts only the first visa under consideration, while the
        // second waits as not reviewed.
        post("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=" + NsiRepStatusEnum.IN_PROGRESS.getCode())
                .jsonPath("$.data.visaAgreementDtoList[0].nsiVisaAgreement.code").isEqualTo(NsiVisaEnum.CONSIDERATION.getCode())
                .jsonPath("$.data.visaAgreementDtoList[1].nsiVisaAgreement.code").isEqualTo(NsiVisaEnum.NOT_REVIEWED.getCode());
        List<ShellStandIn.Request> sent = SHELL.find("PUT", "/report-reestr-api/agreements");
        // Exactly one multipart PUT must follow this start, and its agreements part must carry
        // repAgreementStateId 2.
        assertThat(sent).hasSize(sentBefore + 1);
        assertThat(sent.get(sent.size() - 1).contentType()).startsWith("multipart/form-data");
        assertThat(sent.get(sent.size() - 1).body()).contains("name=\"agreements\"").contains("\"repAgreementStateId\":2");

        // Visa ids are read back from the report rather than taken from the add reply.
        List<Map<String, Object>> visas = (List<Map<String, Object>>) ((Map<String, Object>) client().get()
                .uri("/report-agreements/getAgreement?id_doc=" + id).exchange().expectBody(Map.class).returnResult()
                .getResponseBody().get("data")).get("visaAgreementDtoList");
        // Agreeing every visa must mark the whole agreement as done, which the next call checks.
        for (Map<String, Object> visa : visas) {
            post("/report-agreements/updateVisa?id=" + visa.get("id") + "&visaAgreement=" + NsiVisaEnum.AGREED.getCode() + "&comment=ok");
        }
        client().post().uri("/report-agreements/getAgreementList").bodyValue(List.of(id)).exchange()
                .expectBody().jsonPath("$.data[0].reportAgreementDto.agreement").isEqualTo(true);
        client().post().uri("/report-manager/list?organization_guid=GA").exchange()
                .expectBody().jsonPath("$.data[0].agreementState").isEqualTo("AGREED");
        // The report was saved with checkSend=true, so filtering GA on false must find nothing.
        client().post().uri("/report-manager/list?organization_guid=GA&checkSend=false").exchange()
                .expectBody().jsonPath("$.totalCount").isEqualTo(0);
        client().get().uri("/report-agreements/getUsersListWithAccess?idDoc=" + id).exchange()
                .expectBody().jsonPath("$.resultCode").isEqualTo(0);
    }

    @Test
    void listsUsersOfTheShellWithAccessToReportForSignedInUser() throws Exception {
        // Loads a metadata package so that an nfo type of version 5.2.0 exists for the user status
        // below.
        Path pkg = Fixtures.metadataPackage(Fixtures.tempDir());
        client().post().uri(b -> b.path("/update/metadata").queryParam("path", pkg.toUri().toString()).build()).exchange();
        Long nfo = nfoTypeRepository.findAllByVersion("5.2.0").get(0).getId();
        // Gives petrov status metadata for that type and for organization GC, the same guid as the
        // report created next.
        post("/aib-api/saveUserStatusMeta?uid=petrov&sid=petrov@bank&nfoTypeId=" + nfo + "&guid=GC&version=5.2.0");
        Map<String, Object> header = new HashMap<>(ReportManagerTest.header("Доступ", "GC"));
        header.put("nfoTypeRus", "Кредитные организации");
        String id = (String) client().post().uri("/report-manager/create").bodyValue(header)
                .exchange().expectBody(Map.class).returnResult().getResponseBody().get("data");
        // the conveyor in OAuth2 mode, its user signed in with a token of a key the shell stand-in publishes
        RSAKey key = new RSAKeyGenerator(2048).generate();
        // Only the subject is set. The token is signed with the fresh key that startOAuth2Conveyor
        // publishes as the JWK set.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().subject("petrov").build());
        jwt.sign(new RSASSASigner(key));
        // Try-with-resources closes the second conveyor. Its port is random, so it is read from
        // local.server.port.
        try (ConfigurableApplicationContext oauth2 = startOAuth2Conveyor(key)) {
            // The bearer token must be accepted, and the signed-in user petrov must come first
            // among the users with access.
            WebTestClient.bindToServer().baseUrl("http://localhost:" + oauth2.getEnvironment().getProperty("local.server.port")).build()
                    .get().uri("/report-agreements/getUsersListWithAccess?idDoc=" + id).headers(h -> h.setBearerAuth(jwt.serialize()))
                    .exchange().expectBody().jsonPath("$.data[0].uid").isEqualTo("petrov");
        }
    }

    @Test
    void refusesStartWithoutVisasAndUnknownStatus() {
        String id = createReport("GB");
        // The PARALLEL type is set, but no visa is ever added.
        post("/report-agreements/updateAgreement?idDoc=" + id + "&repTypeAgreement=" + NsiRepTypeEnum.PARALLEL.getCode());
        post("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=" + NsiRepStatusEnum.IN_PROGRESS.getCode())
                .jsonPath("$.resultCode").isEqualTo(1).jsonPath("$.message").isEqualTo("Нет виз на согласование");
        // The service does not accept status code 9, so this start is refused too.
        post("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=9").jsonPath("$.resultCode").isEqualTo(1);
        // Visa id 987654 was never created by this test.
        post("/report-agreements/updateVisa?id=987654&visaAgreement=3").jsonPath("$.resultCode").isEqualTo(1);
    }

    @Test
    void agreementThatCannotStartIsRefusedAndLeftAsItWas() {
        String inProgress = "&repStatusAgreement=" + NsiRepStatusEnum.IN_PROGRESS.getCode();
        // Report id 987654 was never created, so both updating and starting it are refused.
        post("/report-agreements/updateAgreement?idDoc=987654&checkSend=true").jsonPath("$.resultCode").isEqualTo(1);
        post("/report-agreements/updateStatusAgreement?idDoc=987654" + inProgress).jsonPath("$.resultCode").isEqualTo(1);
        // A report with a visa but no agreement type cannot start.
        String noType = createReport("GD");
        post("/report-agreements/addVisaAgreement?id_doc=" + noType + "&usersId=ivanov");
        post("/report-agreements/updateStatusAgreement?idDoc=" + noType + inProgress).jsonPath("$.resultCode").isEqualTo(1);

        String noVisas = createReport("GE");
        post("/report-agreements/updateAgreement?idDoc=" + noVisas + "&repTypeAgreement=" + NsiRepTypeEnum.SERIAL.getCode());
        int sentBefore = SHELL.find("PUT", "/report-reestr-api/agreements").size();
        // A refused start must send nothing to SHELL and must leave the shell agreement state at
        // NOT_REQUIRED.
        post("/report-agreements/updateStatusAgreement?idDoc=" + noVisas + inProgress).jsonPath("$.resultCode").isEqualTo(1);
        assertThat(SHELL.find("PUT", "/report-reestr-api/agreements")).hasSize(sentBefore);
        assertThat(agreementService.getShellRepAgreementState(noVisas)).isEqualTo(ShellRepAgreementState.NOT_REQUIRED);
    }
}
