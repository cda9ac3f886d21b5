/*
 * Tests the OAuth2 mode by having the test itself serve the key set the application verifies
 * tokens against. A static block generates an RSA key and serves its public JWK set from a local
 * HTTP server before the Spring context starts. keySet then points delta.jwk.url at that server,
 * and bearer builds RS256 tokens signed with the key. The tests check that tokens are accepted or
 * refused, that an administrator can block a user and an operator can't, that an operator can't
 * change the start command, and that an admin holds the export functions. The server is stopped
 * after the last test.
 */
package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * OAUTH2 mode: the shell is a JWT resource server whose key set (delta.jwk.url) this test serves. The mode is a
 * static of DeltaSecurityConfig set when its context starts; surefire gives this class a JVM of its own.
 */
@TestPropertySource(properties = "delta.security.authentication=oauth2")
class OAuth2SecurityTest extends ReportsTestBase {
    /**
     * Generated once per class load; only tokens signed with its private half verify against the
     * published key set.
     */
    static final RSAKey KEY;
    static final HttpServer JWKS;

    static {
        try {
            // A 2048-bit RSA key with id 'delta-test'. The id is also put into each token header
            // so the resource server can pick the key out of the set.
            KEY = new RSAKeyGenerator(2048).keyID("delta-test").generate();
            // Serialized once: toPublicJWK leaves only the public parameters, and the bytes are
            // reused for every request.
            byte[] keySet = new JWKSet(KEY.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
            // Port 0 lets the system choose a free port; keySet reads the bound port back.
            JWKS = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            JWKS.createContext("/certs", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The length argument must match the bytes written because it is sent as the
                // content length.
                exchange.sendResponseHeaders(200, keySet.length);
                exchange.getResponseBody().write(keySet);
                exchange.close();
            });
            JWKS.start();
        } catch (Exception e) {
            // A static initializer can't throw checked exceptions, so any failure is wrapped; the
            // class then fails to load and no test runs.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void keySet(DynamicPropertyRegistry registry) {
        // The supplier runs when the property is resolved, after the server has started and bound
        // its port.
        registry.add("delta.jwk.url", () -> "http://localhost:" + JWKS.getAddress().getPort() + "/certs");
    }

    @AfterAll
    static void stopKeySet() {
        // Stops with a zero-second delay once all tests have run.
        JWKS.stop(0);
    }

    private static HttpEntity<?> bearer(RSAKey key) throws Exception {
        // Default token for one user with the Delta.Admin scope.
        return bearer(key, "ivanov", "Delta.Admin");
    }

    private static HttpEntity<?> bearer(RSAKey key, String user, String scope) throws Exception {
        // Claims user_name, scope, an email built from the user and a fixed issuer, and expires
        // ten minutes (600,000 ms) after creation.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).type(JOSEObjectType.JWT).build(),
                new JWTClaimsSet.Builder().claim("user_name", user).claim("scope", scope).claim("email", user + "@bank.ru")
                        .issuer("http://uaa").expirationTime(new Date(System.currentTimeMillis() + 600_000L)).build());
        jwt.sign(new RSASSASigner(key));
        HttpHeaders headers = new HttpHeaders();
        // Sent as an 'Authorization: Bearer <compact JWT>' header.
        headers.setBearerAuth(jwt.serialize());
        return new HttpEntity<>(headers);
    }

    @Test
    @SuppressWarnings("unchecked")
    void signedTokenPassesAndARequestWithoutOneIsRefused() throws Exception {
        Map<String, Object> user = (Map<String, Object>) call(HttpMethod.GET, "/security/userinfo", bearer(KEY)).get("data");
        assertThat(user).containsEntry("uid", "ivanov").containsEntry("authentication", "OAUTH2");
        assertThat(call(HttpMethod.GET, "/plugin-manager/anrest", bearer(KEY)).get("resultCode")).isEqualTo(0);

        // without a token a plug-in's call from this machine needs the delta token
        assertThat(rest.getForEntity("/plugin-manager/anrest", Map.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // a token signed by another key is refused before any service
        assertThat(rest.exchange("/plugin-manager/anrest", HttpMethod.GET, bearer(new RSAKeyGenerator(2048).keyID("delta-test").generate()),
                String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    @SuppressWarnings("unchecked")
    void administratorBlocksAndUnblocksAUser() throws Exception {
        // Two users who differ only in scope: the operator's scope lacks the rights that the
        // admin's scope grants.
        HttpEntity<?> operator = bearer(KEY, "petrov", "Delta.Shell.Operator");
        HttpEntity<?> admin = bearer(KEY, "sidorov", "Delta.Shell.Admin");
        call(HttpMethod.GET, "/profile", operator); // the shell knows a user from their first profile
        String block = "/security/user-deactivate?uid=petrov&sid=petrov@bank.ru";
        // The operator is refused: the nested resultCode is 1.
        assertThat(((Map<String, Object>) call(HttpMethod.POST, block, operator).get("data")).get("resultCode")).isEqualTo(1);
        Map<String, Object> blocked = (Map<String, Object>) call(HttpMethod.POST, block, admin).get("data");
        // The message labels a failure, so the reason for a refusal shows in the report.
        assertThat(blocked.get("resultCode")).as((String) blocked.get("message")).isEqualTo(0);
        // The nested data is the updated user, now inactive.
        assertThat((Map<String, Object>) blocked.get("data")).containsEntry("uid", "petrov").containsEntry("active", false);
        assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "/security/users-for-admin?active=false", admin).get("data"))
                .anySatisfy(u -> assertThat(u).containsEntry("uid", "petrov"));
        Map<String, Object> active = (Map<String, Object>) call(HttpMethod.POST, "/security/user-activate?uid=petrov&sid=petrov@bank.ru", admin).get("data");
        assertThat((Map<String, Object>) active.get("data")).containsEntry("active", true);
        // An unknown uid is refused rather than created.
        assertThat(((Map<String, Object>) call(HttpMethod.POST, "/security/user-activate?uid=nobody&sid=nobody", admin).get("data"))
                .get("resultCode")).isEqualTo(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    void anOperatorDoesNotSetTheStartCommand() throws Exception {
        HttpEntity<?> admin = bearer(KEY, "sidorov", "Delta.Shell.Admin");
        // Copied into a HashMap so it can be edited and posted back.
        Map<String, Object> restarter = new HashMap<>((Map<String, Object>) call(HttpMethod.GET, "/app-settings/restarter", admin).get("data"));
        Object cmd = restarter.get("appStartCmd");
        restarter.put("appStartCmd", cmd + " --operator");
        // The edited settings are posted with the operator's token headers, and the post is
        // refused with resultCode 1.
        assertThat(call(HttpMethod.POST, "/app-settings/restarter", new HttpEntity<>(restarter,
                bearer(KEY, "petrov", "Delta.Shell.Operator").getHeaders())).get("resultCode")).isEqualTo(1);
        // The admin's read shows the old command, so the refused post changed nothing.
        assertThat((Map<String, Object>) call(HttpMethod.GET, "/app-settings/restarter", admin).get("data")).containsEntry("appStartCmd", cmd);
    }

    @Test
    @SuppressWarnings("unchecked")
    void administratorMayExportUsersAndRolesAndTheFunctionTreeHangsUnderItsForms() throws Exception {
        // An admin's profile lists both the users-and-roles form and its export function.
        Map<String, Object> profile = (Map<String, Object>) call(HttpMethod.GET, "/profile", bearer(KEY, "smirnov", "Delta.Shell.Admin")).get("data");
        assertThat((List<String>) profile.get("functions")).contains("Shell.Manage.Users_Roles", "Shell.Manage.Users_Roles.Export");
        // the shell's functions as it stores them at its start, each under its form or tab
        assertThat(jdbc.queryForList("select f.name || ' < ' || p.name from uncl_core.shell_func f join uncl_core.shell_func p on p.id = f.parent_id",
                String.class)).contains("Shell.Manage.ED.In_Export_Pack < Shell.Manage.ED",
                "Shell.Manage.Components.Check_Update < Shell.Manage.Components.ShellUpdate",
                "Shell.Manage.Components.Plugins.Install < Shell.Manage.Components.Plugins",
                "Shell.Manage.Components.Ref_Book_Update < Shell.Manage.Components.Ref_Book",
                "Shell.Manage.Logs.Export < Shell.Manage.Logs");
    }
}
