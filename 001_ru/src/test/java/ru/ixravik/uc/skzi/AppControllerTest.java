package ru.ixravik.uc.skzi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.uc.skzi.model.Result;

/**
 * What the shell's plugin manager calls on a started adapter: ping, delete-database-data and stop.
 */
class AppControllerTest {

    @Test
    void pingDeleteAndStop() throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(SkziAdapterApplication.class, "--server.port=0");
        String url = "http://localhost:" + context.getEnvironment().getProperty("local.server.port");
        RestTemplate rest = new RestTemplate();
        assertThat(rest.getForObject(url + "/ping", Result.class).getResultCode()).isZero();
        assertThat(rest.exchange(url + "/plugin-skzi/delete-database-data", HttpMethod.DELETE, null, Result.class)
                .getBody().getResultCode()).isZero();
        // the context closes while answering, so the reply may be cut off
        catchThrowable(() -> rest.getForObject(url + "/plugin-skzi/stop", String.class));
        for (int i = 0; i < 100 && context.isActive(); i++) {
            Thread.sleep(100);
        }
        assertThat(context.isActive()).isFalse();
    }

    @Test
    void sslSettingsAreCheckedAtStart() {
        // SslConfig (registered in META-INF/spring.factories) refuses SSL without a keystore
        assertThat(catchThrowable(() -> SpringApplication.run(SkziAdapterApplication.class, "--server.port=0", "--skzi.ssl.enabled=true")))
                .hasMessageContaining("skzi.ssl.keystore.location");
    }
}
