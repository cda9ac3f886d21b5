/*
 * Drives the metadata, route, signatory, access-right and pass-through endpoints of the shared
 * conveyor, checking replies as JSON and results straight in the repositories. Most tests first
 * load the 7z package from Fixtures by file URI through /update/metadata, which yields one
 * NfoTypeDto with one report type for version 5.2.0. They then pass that NfoTypeDto's id to later
 * calls. SHELL records requests and serves canned replies from its answers map, so a test that
 * changes a reply restores it in finally. keepsAccessRightsOfVersionTheShellStillLists deletes the
 * rows it adds, and the last test starts a second context in OAuth2 mode.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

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

import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.UserStatusMetaDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NfoTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.DefaultConveyorFunc;

/**
 * Taxonomy metadata (/update/metadata), routes (/taxonomy), signatories (/report-reestr-api), access
 * rights (/aib-api), organizations (/organization-api), users and services.
 */
class MetadataAndAccessTest extends ConveyorTestBase {
    @Autowired
    NfoTypeRepository nfoTypeRepository;
    @Autowired
    UserStatusMetaRepository userStatusMetaRepository;
    @Autowired
    ReportTypeRepository reportTypeRepository;

    @Test
    void loadsMetadataThenKeepsRoutesSignatoriesAndAccessRights() throws Exception {
        Path pkg = Fixtures.metadataPackage(Fixtures.tempDir());
        client().post().uri(b -> b.path("/update/metadata").queryParam("path", pkg.toUri().toString()).build())
                .exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        // The key ends in the date_version of metadata-info.xml, so its presence shows that the
        // file was read.
        assertThat(keyValueRepo.selectByKeys("meta_taxonomy_20240101")).isNotEmpty();
        List<NfoTypeDto> nfoTypes = nfoTypeRepository.findAllByVersion("5.2.0");
        assertThat(nfoTypes).hasSize(1);
        NfoTypeDto nfo = nfoTypes.get(0);
        // The single report type is named after the form number in the entry point.
        assertThat(nfo.getReportTypeDtoList()).extracting("name").containsExactly("0409001");
        client().get().uri("/update/metadata").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.data[?(@.metadataInfo.version == '5.2.0')]").exists();
        client().get().uri("/api/Taxonomy/EntryPointExtended?taxonomyId=5.2.0").exchange().expectStatus().isOk();

        client().post().uri("/taxonomy/save-route?version=5.2&route=R_527").exchange().expectStatus().isOk();
        // A route saved for 5.2 must come back as the first stored value, then as the outgoing
        // route in pc-routes.
        client().get().uri("/taxonomy/get-routes?version=5.2").exchange()
                .expectBody().jsonPath("$[0].stringVal").isEqualTo("R_527");
        client().get().uri("/taxonomy/pc-routes").exchange().expectBody().jsonPath("$[0].routeOut").isEqualTo("R_527");

        // The second sign option must have id 4, the scheme id saved next.
        client().get().uri("/report-reestr-api/sign-options").exchange().expectBody().jsonPath("$[1].id").isEqualTo(4);
        client().post().uri("/report-reestr-api/save-signatories?version=5.2.0&entryPoint=" + Fixtures.ENTRY_POINT
                        + "&idSignatureScheme=4&nfoType=" + nfo.getId()).exchange().expectStatus().isOk();
        // Scheme 4 is saved at the NfoTypeDto level and must also show on the report period type
        // below it.
        client().get().uri("/report-reestr-api/get-signatories?version=5.2.0").exchange()
                .expectBody().jsonPath("$[0].nfoTypeDtoList[0].signatories.name").isEqualTo("Две подписи")
                .jsonPath("$[0].nfoTypeDtoList[0].reportTypeDtoList[0].reportPeriodTypeDtoList[0].signatories.idSignatureScheme").isEqualTo(4);
        // The signatories id is read from the repository, since the save reply is not used.
        Long signatoriesId = nfoTypeRepository.findById(nfo.getId()).orElseThrow().getSignatories().getId();
        client().post().uri("/report-reestr-api/delete-signatories?id=" + signatoriesId).exchange().expectStatus().isOk();
        // Deleting that id must clear the scheme at both the NfoTypeDto level and the report type
        // level.
        client().get().uri("/report-reestr-api/get-signatories?version=5.2.0").exchange()
                .expectBody().jsonPath("$[0].nfoTypeDtoList[0].signatories").doesNotExist()
                .jsonPath("$[0].nfoTypeDtoList[0].reportTypeDtoList[0].signatories").doesNotExist();

        String uid = System.getProperty("user.name");
        // The current user must be the JVM's user.name, with one function per
        // DefaultConveyorFunc.Names constant.
        client().get().uri("/users/userinfo").exchange().expectBody()
                .jsonPath("$.uid").isEqualTo(uid)
                .jsonPath("$.functionsList.length()").isEqualTo(DefaultConveyorFunc.Names.values().length);
        client().post().uri("/aib-api/saveUserStatusMeta?uid=" + uid + "&sid=" + uid + "&nfoTypeId=" + nfo.getId()
                + "&guid=G1&version=5.2.0").exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        // One save for this uid and guid must leave two rows in the repository.
        assertThat(userStatusMetaRepository.findAllByUidAndGuid(uid, "G1")).hasSize(2);
        // G1 comes first and carries a status; the second organization has none.
        client().get().uri("/organization-api/organizations-with-userMetaStatus?uid=" + uid).exchange()
                .expectBody().jsonPath("$[0].organizationDto.guid").isEqualTo("G1")
                .jsonPath("$[0].existUserMetaStatus").isEqualTo(true)
                .jsonPath("$[1].existUserMetaStatus").isEqualTo(false);
        client().get().uri("/organization-api/organizations-with-access").exchange()
                .expectBody().jsonPath("$.length()").isEqualTo(1).jsonPath("$[0].guid").isEqualTo("G1");
        byte[] excel = client().get().uri("/aib-api/saveStatusesToExcel").exchange().expectStatus().isOk()
                .expectBody(byte[].class).returnResult().getResponseBody();
        // PK is the ZIP signature that an Excel workbook file starts with.
        assertThat(new String(excel, 0, 2)).isEqualTo("PK");
        Long statusId = userStatusMetaRepository.findByUidAndNfoTypeAndGuid(uid, nfo.getId(), "G1").getId();
        client().delete().uri("/aib-api/deleteUserStatusMeta?id=" + statusId).exchange().expectStatus().isOk();
        // Deleting one row by id must leave no rows for this uid and guid.
        assertThat(userStatusMetaRepository.findAllByUidAndGuid(uid, "G1")).isEmpty();

        client().delete().uri("/update/metadata?version=5.2").exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        // Deleting version 5.2 must also remove the key stored when it was loaded.
        assertThat(keyValueRepo.selectByKeys("meta_taxonomy_20240101")).isEmpty();
    }

    @Test
    void passesOrganizationsUsersAndServicesThrough() {
        client().get().uri("/organization-api/organization-actual-now?guid=G1").exchange()
                .expectBody().jsonPath("$.data.name").isEqualTo("Банк 1");
        // The organization answer must come from SHELL, which records the same path and query.
        assertThat(SHELL.find("GET", "/organization-api/organization-actual-now?guid=G1")).isNotEmpty();
        client().get().uri("/users/userList").exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        // Gives the same answer as the gateway route to this service in GatewayTest.
        client().get().uri("/services/connection/vkord").exchange().expectBody().jsonPath("$.data.port").isEqualTo("5570");
        client().get().uri("/transport-package-out/pc-routes").exchange().expectStatus().isOk();
    }

    @Test
    void editsSchemeOfNfoTypeWhoseReportTypeHasNone() throws Exception {
        Path pkg = Fixtures.metadataPackage(Fixtures.tempDir());
        client().post().uri(b -> b.path("/update/metadata").queryParam("path", pkg.toUri().toString()).build()).exchange();
        NfoTypeDto nfo = nfoTypeRepository.findAllByVersion("5.2.0").get(0);
        String save = "/report-reestr-api/save-signatories?version=5.2.0&entryPoint=" + Fixtures.ENTRY_POINT + "&nfoType=" + nfo.getId();
        // Scheme 3 is saved first, creating the record edited below.
        client().post().uri(save + "&idSignatureScheme=3").exchange().expectStatus().isOk();
        // a report type without a scheme of its own, as version sync adds them
        ReportTypeDto reportType = reportTypeRepository.findById(nfo.getReportTypeDtoList().get(0).getId()).orElseThrow();
        reportType.setSignatories(null);
        reportTypeRepository.save(reportType);
        Long id = nfoTypeRepository.findById(nfo.getId()).orElseThrow().getSignatories().getId();

        // Passing id edits the saved record, and the report type must then show scheme 4.
        client().post().uri(save + "&idSignatureScheme=4&id=" + id).exchange().expectStatus().isOk();
        assertThat(reportTypeRepository.findById(reportType.getId()).orElseThrow().getSignatories().getIdSignatureScheme()).isEqualTo(4);
        client().post().uri("/report-reestr-api/delete-signatories?id=" + id).exchange().expectStatus().isOk();
    }

    @Test
    void keepsAccessRightsOfVersionTheShellStillLists() {
        NfoTypeDto nfo = nfoTypeRepository.save(new NfoTypeDto("nfo", "Кредитные организации", "5.0.1.0"));
        UserStatusMetaDto status = new UserStatusMetaDto("kuznetsov", "kuznetsov", "GK", "5.0.1.0");
        status.setNfoType(nfo.getId());
        userStatusMetaRepository.save(status);
        // The current answer is saved and put back in finally so other tests sharing SHELL see it
        // unchanged.
        String listed = SHELL.answers.get("/update/plugin-metadata");
        SHELL.answers.put("/update/plugin-metadata",
                "{\"resultCode\":0,\"data\":[{\"metadataInfo\":{\"version\":\"5.0.1\",\"dateVersion\":\"20230101\"}}]}");
        try {
            client().get().uri("/update/metadata").exchange().expectStatus().isOk()
                    .expectBody().jsonPath("$.data[?(@.metadataInfo.version == '5.0.1')]").exists();
        } finally {
            SHELL.answers.put("/update/plugin-metadata", listed);
        }
        assertThat(userStatusMetaRepository.findAllByUidAndGuid("kuznetsov", "GK")).isNotEmpty();
        // Removes the rows this test added from the shared database.
        userStatusMetaRepository.deleteAll(userStatusMetaRepository.findAllByUidAndGuid("kuznetsov", "GK"));
        nfoTypeRepository.delete(nfo);
    }

    @Test
    void exportsAccessRightsToExcelForSignedInAibUser() throws Exception {
        Path pkg = Fixtures.metadataPackage(Fixtures.tempDir());
        client().post().uri(b -> b.path("/update/metadata").queryParam("path", pkg.toUri().toString()).build()).exchange();
        Long nfo = nfoTypeRepository.findAllByVersion("5.2.0").get(0).getId();
        // sid differs from uid here, unlike in the earlier test.
        client().post().uri("/aib-api/saveUserStatusMeta?uid=sidorov&sid=sidorov@bank&nfoTypeId=" + nfo + "&guid=GX&version=5.2.0")
                .exchange().expectBody().jsonPath("$.resultCode").isEqualTo(0);
        // the conveyor in OAuth2 mode, its AIB user signed in with a token of a key the shell stand-in publishes
        RSAKey key = new RSAKeyGenerator(2048).generate();
        // The token's subject is the user just given rights, and its scope carries the AIB role
        // name. It is signed with a fresh 2048-bit RSA key under RS256.
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().subject("sidorov")
                .claim("scope", ConveyorUserRole.DELTA_RKR_AIB.getRoleName()).build());
        jwt.sign(new RSASSASigner(key));
        // The second context gets the key and is closed by try-with-resources when the check ends.
        try (ConfigurableApplicationContext oauth2 = startOAuth2Conveyor(key)) {
            // Sent with the token as bearer, and the reply must again be a ZIP-based workbook.
            byte[] excel = WebTestClient.bindToServer().baseUrl("http://localhost:" + oauth2.getEnvironment().getProperty("local.server.port")).build()
                    .get().uri("/aib-api/saveStatusesToExcel").headers(h -> h.setBearerAuth(jwt.serialize()))
                    .exchange().expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody();
            assertThat(new String(excel, 0, 2)).isEqualTo("PK");
        }
    }
}
