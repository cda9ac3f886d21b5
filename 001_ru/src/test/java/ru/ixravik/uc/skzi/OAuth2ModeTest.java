/*
 * Starts the adapter in OAuth2 mode against a local HTTP server that publishes one RSA public key
 * as a JWK set. It then checks that a request without a token is refused with 401 and that one
 * carrying a token signed by that key is answered.
 */
package ru.ixravik.uc.skzi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.uc.skzi.model.Result;

/**
 * skzi.authentication=oauth2: every request needs a JWT signed by a key of the auth server's JWKS
 * (a local HTTP server stands in for the auth server).
 */
class OAuth2ModeTest {

    @Test
    void requestsNeedAValidToken() throws Exception {
        // The key ID k1 is repeated in the JWS header, which lets the adapter pick this key out of
        // the JWK set.
        RSAKey key = new RSAKeyGenerator(2048).keyID("k1").generate();
        byte[] jwks = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the OS pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/token_keys", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The exact body length is sent because the bytes are written in one piece.
            ex.sendResponseHeaders(200, jwks.length);
            ex.getResponseBody().write(jwks);
            ex.close();
        });
        server.start();
        String auth = "http://localhost:" + server.getAddress().getPort();
        // Closing the context in try-with-resources and stopping the server in finally keep
        // neither of them running after a failed assertion.
        try (ConfigurableApplicationContext ctx = SpringApplication.run(SkziAdapterApplication.class, "--server.port=0",
                "--skzi.authentication=oauth2", "--skzi.auth.url=" + auth, "--skzi.auth.jwks-uri=" + auth + "/token_keys")) {
            String url = "http://localhost:" + ctx.getEnvironment().getProperty("local.server.port") + "/ping";
            RestTemplate rest = new RestTemplate();
            assertThat(catchThrowableOfType(() -> rest.getForObject(url, Result.class), HttpClientErrorException.class)
                    .getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                    new JWTClaimsSet.Builder().subject("shell").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
            jwt.sign(new RSASSASigner(key));
            HttpHeaders headers = new HttpHeaders();
            headers.setBearerAuth(jwt.serialize());
            // With a Bearer token on the same URL, ping reports resultCode 0.
            assertThat(rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), Result.class).getBody().getResultCode()).isZero();
        } finally {
            server.stop(0);
        }
    }
}
