/*
 * Checks the state right after startup. /ping answers resultCode 0, the function table has one row
 * per DefaultConveyorFunc name, and DELTA_RKR_AIB holds nine role rows. The start was journalled
 * to the shell as a GET carrying actionTypeId=CONVEYOR_START, and /conveyor/operlist lists
 * CONVEYOR_START first.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorFuncRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ConveyorRoleRepo;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.DefaultConveyorFunc;

class StartTest extends ConveyorTestBase {
    @Autowired
    ConveyorFuncRepo funcRepo;
    @Autowired
    ConveyorRoleRepo roleRepo;

    @Test
    void startsWithCoreAndVkordSyncsRolesAndWritesJournal() {
        client().get().uri("/ping").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.resultCode").isEqualTo(0);
        assertThat(funcRepo.count()).isEqualTo(DefaultConveyorFunc.Names.values().length);
        assertThat(roleRepo.findAllByName(ConveyorUserRole.DELTA_RKR_AIB.getRoleName())).hasSize(9);
        assertThat(SHELL.find("GET", "/logger/api/log-action-begin?actionTypeId=CONVEYOR_START")).isNotEmpty();
        client().get().uri("/services/coreStatus").exchange().expectStatus().isOk();
        client().get().uri("/conveyor/operlist").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.data[0]").isEqualTo("CONVEYOR_START");
    }
}
