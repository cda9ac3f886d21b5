/*
 * Base class for Spring Boot tests that start the whole application on a random port. Subclasses
 * get a TestRestTemplate for HTTP calls and a JdbcTemplate for checking tables directly. call
 * sends any method and reads the reply body as a map. part builds a one-part multipart form to
 * pass to call as the body.
 */
package ru.ixravik.uc.uccontainer.reports;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** One shell context (SINGLEUSER mode) for the reports, organizations, profiles, settings and users tests. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class ReportsTestBase {
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;

    /** The reply's Result as a map (resultCode, message, data). */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(HttpMethod method, String url, Object body) {
        // A null body is sent as no entity, and a ready HttpEntity, such as one from part, keeps
        // its own headers. Any other object is wrapped, so the template picks its content type
        // from the object's type.
        return rest.exchange(url, method, body == null || body instanceof HttpEntity
                ? (HttpEntity<?>) body : new HttpEntity<>(body), Map.class).getBody();
    }

    /** A multipart body with one part of the given content type. */
    protected static HttpEntity<MultiValueMap<String, Object>> part(String name, Object value, MediaType type, String fileName) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        // A byte array becomes a resource that reports fileName, so the part is written as a file
        // upload. Other values go into the part as they are.
        Object content = value instanceof byte[] ? new ByteArrayResource((byte[]) value) {
            @Override
            public String getFilename() {
                return fileName;
            }
        } : value;
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add(name, new HttpEntity<>(content, headers));
        HttpHeaders multipart = new HttpHeaders();
        multipart.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(body, multipart);
    }
}
