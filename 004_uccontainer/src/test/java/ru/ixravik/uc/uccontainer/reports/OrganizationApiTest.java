/*
 * Tests organization requisites over HTTP. saveOrganization posts an organization built from a
 * random ten-digit number. The tests read it back by guid, by registration number and branch, and
 * on a date; export it to XML and try to import it again; mark it as used; archive and restore it;
 * and edit one that is in use. Each test works on its own number, so organizations left by other
 * runs don't interfere.
 */
package ru.ixravik.uc.uccontainer.reports;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

class OrganizationApiTest extends ReportsTestBase {

    /**
     * Uses n as inn and okpo, its first four digits as regNum and '1' + n as ogrn, with branch
     * '0': for n = 1234567890 that is regNum 1234 and ogrn 11234567890.
     */
    private Map<String, Object> saveOrganization(String n) {
        return call(HttpMethod.POST, "/app-settings/organization", Map.of("name", "Банк " + n,
                "inn", n, "regNum", n.substring(0, 4), "filial", "0", "okato", "45", "okpo", n, "ogrn", "1" + n));
    }

    private static String number() {
        // The upper bound of nextLong is exclusive, so the result runs from 1000000000 to
        // 9999999998, always ten digits, and substring(0, 4) is safe.
        return String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
    }

    @Test
    @SuppressWarnings("unchecked")
    void organizationIsSavedReadByGuidAndRegNumAndExportedAsXml() {
        String n = number();
        Map<String, Object> saved = saveOrganization(n);
        assertThat(saved.get("resultCode")).isEqualTo(0);
        // The guid is assigned by the server and returned in the saved data.
        String guid = (String) ((Map<String, Object>) saved.get("data")).get("guid");

        Map<String, Object> now = call(HttpMethod.GET, "/organization-api/organization-actual-now?guid=" + guid, null);
        assertThat(((Map<String, Object>) now.get("data")).get("inn")).isEqualTo(n);
        // The regNum and branch pair must resolve to the same organization as the guid.
        Map<String, Object> byRegNum = call(HttpMethod.GET,
                "/organization-api/organization-actual-now-by-regnum?regNum=" + n.substring(0, 4) + "&filial=0", null);
        assertThat(((Map<String, Object>) byRegNum.get("data")).get("guid")).isEqualTo(guid);

        // a change makes a new version; the former one stays readable on its dates
        Map<String, Object> first = (Map<String, Object>) saved.get("data");
        // Starts from the returned data, so the guid and dateFrom are kept and the save changes
        // the same organization.
        Map<String, Object> changed = new HashMap<>(first);
        changed.put("name", "Банк " + n + " новый");
        assertThat(call(HttpMethod.POST, "/app-settings/organization", changed).get("resultCode")).isEqualTo(0);
        // The first version's dateFrom is used as the date, so the read must return the former
        // name.
        Map<String, Object> onDate = call(HttpMethod.GET, "/organization-api/organization-actual-on-date?guid=" + guid
                + "&date=" + first.get("dateFrom"), null);
        assertThat(((Map<String, Object>) onDate.get("data")).get("name")).isEqualTo("Банк " + n);

        // The XML is checked only for its inn and guid elements.
        String xml = rest.getForObject("/app-settings/organization/export-xml?guid=" + guid, String.class);
        assertThat(xml).contains("<inn>" + n + "</inn>", "<guid>" + guid + "</guid>");

        // the same requisites can't be imported a second time
        Map<String, Object> again = call(HttpMethod.POST, "/app-settings/organization/import-xml",
                part("multipartFile", xml.getBytes(StandardCharsets.UTF_8), MediaType.APPLICATION_XML, "org.xml"));
        // Importing requisites that already exist is refused with resultCode 1.
        assertThat(again.get("resultCode")).isEqualTo(1);
    }

    /** The current version has no end date: it is the one valid on any date from its start on. */
    @Test
    @SuppressWarnings("unchecked")
    void currentVersionIsActualOnADateFromItsStart() {
        String n = number();
        Map<String, Object> saved = (Map<String, Object>) saveOrganization(n).get("data");
        String guid = (String) saved.get("guid");
        // Both lookups use exactly dateFrom, so the start day itself must count as inside the
        // version's range.
        Map<String, Object> onDate = call(HttpMethod.GET, "/organization-api/organization-actual-on-date?guid=" + guid
                + "&date=" + saved.get("dateFrom"), null);
        assertThat((Map<String, Object>) onDate.get("data")).containsEntry("guid", guid);
        // The regNum lookup takes its date as dateTime, not date.
        Map<String, Object> byRegNum = call(HttpMethod.GET, "/organization-api/organization-actual-on-date-by-regnum?regNum="
                + n.substring(0, 4) + "&filial=0&dateTime=" + saved.get("dateFrom"), null);
        assertThat((Map<String, Object>) byRegNum.get("data")).containsEntry("guid", guid);
    }

    @Test
    @SuppressWarnings("unchecked")
    void organizationInUseIsArchivedAndRestored() {
        String n = number();
        String guid = (String) ((Map<String, Object>) saveOrganization(n).get("data")).get("guid");
        String byRegNum = "/organization-api/organization-actual-now-by-regnum?regNum=" + n.substring(0, 4) + "&filial=0";
        // Marks the organization as used; the usage query then reports this in its message.
        assertThat(call(HttpMethod.POST, "/organization-api/organization/use?guid=" + guid, null).get("resultCode")).isEqualTo(0);
        assertThat((String) call(HttpMethod.GET, "/app-settings/organization/usage?guid=" + guid, null).get("message"))
                .contains("используется в расширениях");
        // An unknown guid can't be marked as used.
        assertThat(call(HttpMethod.POST, "/organization-api/organization/use?guid=no-such", null).get("resultCode")).isEqualTo(1);

        // archiving needs the administrator's consent; an archived organization is no longer actual
        assertThat(call(HttpMethod.POST, "/app-settings/organization/archive?adminConfirmed=false&guid=" + guid, null)
                .get("resultCode")).isEqualTo(1);
        assertThat(call(HttpMethod.POST, "/app-settings/organization/archive?adminConfirmed=true&guid=" + guid, null)
                .get("resultCode")).isEqualTo(0);
        assertThat(guids("/organization-api/organizations-archive")).contains(guid);
        assertThat(guids("/organization-api/organizations-active")).doesNotContain(guid);
        // An archived organization no longer resolves by regNum: data is null.
        assertThat(call(HttpMethod.GET, byRegNum, null).get("data")).isNull();

        // Once restored, it is active again and resolves by regNum to the same guid.
        assertThat(call(HttpMethod.POST, "/app-settings/organization/restore-from-archive?guid=" + guid, null).get("resultCode")).isEqualTo(0);
        assertThat(guids("/organization-api/organizations-active")).contains(guid);
        assertThat(((Map<String, Object>) call(HttpMethod.GET, byRegNum, null).get("data")).get("guid")).isEqualTo(guid);
    }

    @Test
    @SuppressWarnings("unchecked")
    void organizationInUseWithoutOgrnIsEdited() {
        String n = number();
        // Saved without regNum, filial and ogrn, but with kgrko 0, unlike saveOrganization.
        Map<String, Object> saved = call(HttpMethod.POST, "/app-settings/organization", Map.of("name", "Банк " + n,
                "inn", n, "kgrko", 0, "okato", "45", "okpo", n));
        assertThat(saved.get("resultCode")).as(String.valueOf(saved)).isEqualTo(0);
        Map<String, Object> changed = new HashMap<>((Map<String, Object>) saved.get("data"));
        // Marked as used before the edit, so the save below runs against an organization in use.
        assertThat(call(HttpMethod.POST, "/organization-api/organization/use?guid=" + changed.get("guid"), null).get("resultCode"))
                .isEqualTo(0);
        changed.put("name", "Банк " + n + " новый");
        Map<String, Object> edited = call(HttpMethod.POST, "/app-settings/organization", changed);
        assertThat(edited.get("resultCode")).as(String.valueOf(edited)).isEqualTo(0);
    }

    @SuppressWarnings("unchecked")
    private List<Object> guids(String url) {
        // Takes the guid of each listed organization; an entry without one gives null.
        return ((List<Map<String, Object>>) call(HttpMethod.GET, url, null).get("data")).stream().map(o -> o.get("guid")).toList();
    }
}
