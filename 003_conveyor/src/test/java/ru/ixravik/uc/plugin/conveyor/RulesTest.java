/*
 * Checks three rules through the running application: the access matrix sync in
 * SecurityServiceImpl, skip/take paging of the register list, and the agreement state
 * AgreementService derives from parallel visas. Each test seeds its case through the repositories
 * or by calling the endpoints in the order a user would. It then reads the outcome back through a
 * repository or the service.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ixravik.uc.plugin.conveyor.dao.ConveyorFunc;
import ru.ixravik.uc.plugin.conveyor.dao.ConveyorRole;
import ru.ixravik.uc.plugin.conveyor.dao.NsiRepStatusAgreement.NsiRepStatusEnum;
import ru.ixravik.uc.plugin.conveyor.dao.NsiRepTypeAgreement.NsiRepTypeEnum;
import ru.ixravik.uc.plugin.conveyor.dao.NsiVisaAgreement.NsiVisaEnum;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorFuncRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorRoleRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.VisaAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellRepAgreementState;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.DefaultConveyorFunc;
import ru.ixravik.uc.plugin.conveyor.service.AgreementService;
import ru.ixravik.uc.plugin.conveyor.service.SecurityServiceImpl;

/** Rules the jobs rest on: the access matrix sync, paging of the register, the outcome of a parallel agreement. */
class RulesTest extends ConveyorTestBase {
    @Autowired
    SecurityServiceImpl security;
    @Autowired
    ConveyorFuncRepo funcRepo;
    @Autowired
    ConveyorRoleRepo roleRepo;
    @Autowired
    VisaAgreementRepository visaRepo;
    @Autowired
    AgreementService agreementService;

    @Test
    void accessMatrixSyncDropsStaleFunctionsAndKeepsOperatorWithoutAib() {
        // Plants a function that is not in DefaultConveyorFunc and links the operator role to both
        // it and AIB full access, so the sync has to remove both links.
        ConveyorFunc stale = funcRepo.save(new ConveyorFunc(null, "RKR.Old", "old", null));
        roleRepo.save(new ConveyorRole(null, ConveyorUserRole.DELTA_RKR_OPERATOR.getRoleName(), ConveyorUserRole.DELTA_RKR_OPERATOR.getRoleId(), stale));
        ConveyorFunc aib = funcRepo.findByName(DefaultConveyorFunc.Names.AIB_FULL_ACCESS.getName());
        roleRepo.save(new ConveyorRole(null, ConveyorUserRole.DELTA_RKR_OPERATOR.getRoleName(), ConveyorUserRole.DELTA_RKR_OPERATOR.getRoleId(), aib));

        security.saveFuncAndRolesInBD();

        assertThat(funcRepo.existsByName("RKR.Old")).isFalse();
        assertThat(roleRepo.findAllByName(ConveyorUserRole.DELTA_RKR_OPERATOR.getRoleName()))
                .extracting(r -> r.getFunc().getName())
                .doesNotContain(DefaultConveyorFunc.Names.AIB_FULL_ACCESS.getName())
                .contains(DefaultConveyorFunc.Names.ButtonSend.getName());
        // After the sync the root role holds one row per DefaultConveyorFunc name.
        assertThat(roleRepo.findAllByName(ConveyorUserRole.DELTA_RKR_ROOT.getRoleName())).hasSize(DefaultConveyorFunc.Names.values().length);
    }

    @Test
    void registerListIsPaged() {
        // Three reports under GP. With skip=1 and take=1 the page holds one row while totalCount
        // still counts all three.
        for (int i = 0; i < 3; i++) {
            client().post().uri("/report-manager/create").bodyValue(ReportManagerTest.header("Страница " + i, "GP")).exchange().expectStatus().isOk();
        }
        client().post().uri("/report-manager/list?organization_guid=GP&skip=1&take=1").exchange()
                .expectBody().jsonPath("$.totalCount").isEqualTo(3).jsonPath("$.data.length()").isEqualTo(1);
    }

    @Test
    void parallelAgreementWithOneRefusalIsNotAgreed() {
        String id = (String) client().post().uri("/report-manager/create").bodyValue(ReportManagerTest.header("Параллельно", "GR"))
                .exchange().expectBody(Map.class).returnResult().getResponseBody().get("data");
        // Order matters: the two visas are added, the type is set to PARALLEL, and only then does
        // the status switch to IN_PROGRESS. At that point the second visa must already be under
        // CONSIDERATION, as in parallel mode.
        client().post().uri("/report-agreements/addVisaAgreement?id_doc=" + id + "&usersId=ivanov,petrov").exchange();
        client().post().uri("/report-agreements/updateAgreement?idDoc=" + id + "&repTypeAgreement=" + NsiRepTypeEnum.PARALLEL.getCode()).exchange();
        client().post().uri("/report-agreements/updateStatusAgreement?idDoc=" + id + "&repStatusAgreement=" + NsiRepStatusEnum.IN_PROGRESS.getCode())
                .exchange().expectBody().jsonPath("$.data.visaAgreementDtoList[1].nsiVisaAgreement.code").isEqualTo(NsiVisaEnum.CONSIDERATION.getCode());
        // Ordered by num, so get(0) and get(1) are the first and second visa.
        var visas = visaRepo.findAllByIdDocOrderByNumAsc(id);
        client().post().uri("/report-agreements/updateVisa?id=" + visas.get(0).getId() + "&visaAgreement=" + NsiVisaEnum.NOT_AGREED.getCode()).exchange();
        // One refusal while another visa is still open leaves the report UNDER_AGREEMENT. Once the
        // last visa is agreed, that single refusal makes the outcome NOT_AGREED_UPON.
        assertThat(agreementService.getShellRepAgreementState(id)).isEqualTo(ShellRepAgreementState.UNDER_AGREEMENT);
        client().post().uri("/report-agreements/updateVisa?id=" + visas.get(1).getId() + "&visaAgreement=" + NsiVisaEnum.AGREED.getCode()).exchange();
        assertThat(agreementService.getShellRepAgreementState(id)).isEqualTo(ShellRepAgreementState.NOT_AGREED_UPON);
    }
}
