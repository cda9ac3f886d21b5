/*
 * Sends four requests through the conveyor's gateway and checks where each one lands, either by
 * the response body or by the request the VKORD server recorded.
 */
package ru.ixravik.uc.plugin.conveyor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** The gateway routes: VKORD's paths to VKORD, /plugin/conveyor/** to the conveyor itself, /api/Document/** to the core. */
class GatewayTest extends ConveyorTestBase {

    @Test
    void routesToVkordCoreAndItself() {
        client().get().uri("/VKORD.js").exchange().expectStatus().isOk()
                .expectBody(String.class).isEqualTo("console.log('VKORD')");
        // The reply is ignored. The recorded path shows that the gateway dropped the /vkord prefix
        // and kept the query.
        client().get().uri("/vkord/open?id=7").exchange();
        assertThat(VKORD.find("GET", "/open?id=7")).isNotEmpty();
        client().get().uri("/plugin/conveyor/services/connection/vkord").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.data.port").isEqualTo("5570");
        client().get().uri("/api/Document/List").exchange().expectStatus().isOk();
    }
}
