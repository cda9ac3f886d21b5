package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

class OrganizationApiTest extends ReportsTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void organizationIsSavedReadByGuidAndRegNumAndExportedAsXml() {
        String n = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
        Map<String, Object> saved = call(HttpMethod.POST, "/app-settings/organization", Map.of("name", "Банк " + n,
                "inn", n, "regNum", n.substring(0, 4), "filial", "0", "okato", "45", "okpo", n, "ogrn", "1" + n));
        assertThat(saved.get("resultCode")).isEqualTo(0);
        String guid = (String) ((Map<String, Object>) saved.get("data")).get("guid");

        Map<String, Object> now = call(HttpMethod.GET, "/organization-api/organization-actual-now?guid=" + guid, null);
        assertThat(((Map<String, Object>) now.get("data")).get("inn")).isEqualTo(n);
        Map<String, Object> byRegNum = call(HttpMethod.GET,
                "/organization-api/organization-actual-now-by-regnum?regNum=" + n.substring(0, 4) + "&filial=0", null);
        assertThat(((Map<String, Object>) byRegNum.get("data")).get("guid")).isEqualTo(guid);

        // a change makes a new version; the former one stays readable on its dates
        Map<String, Object> first = (Map<String, Object>) saved.get("data");
        Map<String, Object> changed = new HashMap<>(first);
        changed.put("name", "Банк " + n + " новый");
        assertThat(call(HttpMethod.POST, "/app-settings/organization", changed).get("resultCode")).isEqualTo(0);
        Map<String, Object> onDate = call(HttpMethod.GET, "/organization-api/organization-actual-on-date?guid=" + guid
                + "&date=" + first.get("dateFrom"), null);
        assertThat(((Map<String, Object>) onDate.get("data")).get("name")).isEqualTo("Банк " + n);

        String xml = rest.getForObject("/app-settings/organization/export-xml?guid=" + guid, String.class);
        assertThat(xml).contains("<inn>" + n + "</inn>", "<guid>" + guid + "</guid>");

        // the same requisites can't be imported a second time
        Map<String, Object> again = call(HttpMethod.POST, "/app-settings/organization/import-xml",
                part("multipartFile", xml.getBytes(StandardCharsets.UTF_8), MediaType.APPLICATION_XML, "org.xml"));
        assertThat(again.get("resultCode")).isEqualTo(1);
    }
}
