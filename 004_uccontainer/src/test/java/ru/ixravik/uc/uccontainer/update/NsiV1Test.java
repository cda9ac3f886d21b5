/*
 * Tests the NSI v1 endpoints against the database. Each upload test builds a zip in memory from
 * spr_info.xml, schema.xsd and data.xml, using the zip helper from UpdateTestBase, and posts it as
 * a multipart file to /nsi/v1/nsis/load-one. It then checks the resulting uncl_nsi table through
 * jdbc and reads, adds, edits and deletes rows through REST. The json helper here is shared with
 * CleanupTest.
 */
package ru.ixravik.uc.uccontainer.update;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

class NsiV1Test extends UpdateTestBase {

    /**
     * Metadata declares three columns, code, rate and since, which must match the element names in
     * schema(); the complect entry names data.xml as the data file.
     */
    static String sprInfo(int ouid, String table, String dateStart) {
        return "<spr_info><ouid>" + ouid + "</ouid><date_start>" + dateStart + "</date_start><name_rus>Валюты</name_rus>"
                + "<date_schema>2024-01-01</date_schema><read_only>false</read_only><complects><complect>data.xml</complect></complects>"
                + "<columns><column><name>code</name><name_rus>Код</name_rus></column><column><name>rate</name><name_rus>Курс</name_rus></column>"
                + "<column><name>since</name><name_rus>С</name_rus></column></columns>"
                + "<table_name>" + table + "</table_name><version>1</version><historicity>false</historicity></spr_info>";
    }

    /**
     * Each row element has a complex type named after the table, with rate as xs:decimal and since
     * as xs:date.
     */
    static String schema(String table) {
        return "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='data'><xs:complexType><xs:sequence>"
                + "<xs:element name='row' type='" + table + "' maxOccurs='unbounded'/></xs:sequence></xs:complexType></xs:element>"
                + "<xs:complexType name='" + table + "'><xs:sequence><xs:element name='code' type='xs:string'/>"
                + "<xs:element name='rate' type='xs:decimal'/><xs:element name='since' type='xs:date'/></xs:sequence></xs:complexType></xs:schema>";
    }

    Map<?, ?> upload(String name, byte[] zip) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename by default, and without one the part is not sent as a
        // file upload, so getFilename is overridden to supply the name.
        form.add("sprZip", new ByteArrayResource(zip) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        return rest.postForObject("/nsi/v1/nsis/load-one", form, Map.class);
    }

    @Test
    void uploadCreatesTableAndRowsAreEdited() throws Exception {
        // A random ouid gives each run its own reference book and table name; for example, 523
        // gives the table t_upd_523.
        int ouid = ThreadLocalRandom.current().nextInt(100_000, 1_000_000_000);
        String table = "t_upd_" + ouid;
        Map<?, ?> loaded = upload("cur.zip", zip(Map.of("spr_info.xml", sprInfo(ouid, table, "2024-02-01"),
                "schema.xsd", schema(table),
                "data.xml", "<data><row><code>USD</code><rate>90.5</rate><since>2024-02-01</since></row>"
                        + "<row><code>EUR</code><rate>99</rate><since/></row></data>")));
        assertThat(loaded.get("resultCode")).as(String.valueOf(loaded)).isEqualTo(0);
        // Reading rate as a String checks the stored decimal text; 90.5 comes back as "90.5".
        assertThat(jdbc.queryForObject("select rate from uncl_nsi." + table + " where code='USD'", String.class)).isEqualTo("90.5");

        // The rows sit two levels deep under "data"; sorting by code ascending puts EUR before
        // USD.
        Map<?, ?> data = (Map<?, ?>) rest.getForObject("/nsi/v1/nsis/" + ouid + "?sortColumn=code&sortValue=ascend", Map.class).get("data");
        assertThat(((List<Map<String, Object>>) data.get("data")).stream().map(r -> r.get("code"))).containsExactly("EUR", "USD");

        assertThat(rest.postForObject("/nsi/v1/nsis/" + ouid + "/rows",
                json("[{\"code\":\"GBP\",\"rate\":\"110\",\"since\":\"2024-03-01\"}]"), Map.class).get("resultCode")).isEqualTo(0);
        Integer id = jdbc.queryForObject("select id from uncl_nsi." + table + " where code='GBP'", Integer.class);
        // The PUT body carries only id and rate, so only that column is expected to change.
        rest.put("/nsi/v1/nsis/" + ouid + "/rows", json("{\"id\":" + id + ",\"rate\":\"111.5\"}"));
        assertThat(jdbc.queryForObject("select rate from uncl_nsi." + table + " where id=" + id, String.class)).isEqualTo("111.5");
        rest.exchange("/nsi/v1/nsis/" + ouid + "/rows?rowIds=" + id, HttpMethod.DELETE, null, Map.class);
        // Two rows were loaded, one added and one deleted, so 2 + 1 - 1 leaves 2.
        assertThat(jdbc.queryForObject("select count(*) from uncl_nsi." + table, Integer.class)).isEqualTo(2);
    }

    @Test
    void malformedDataIsAFailedLoad() throws Exception {
        int ouid = ThreadLocalRandom.current().nextInt(100_000, 1_000_000_000);
        String table = "t_bad_" + ouid;
        Map<?, ?> loaded = upload("bad-data.zip", zip(Map.of("spr_info.xml", sprInfo(ouid, table, "2024-02-01"),
                "schema.xsd", schema(table), "data.xml", "<data><row><code>USD</code>")));
        // A load that fails on its data is reported with resultCode 1.
        assertThat(loaded.get("resultCode")).as(String.valueOf(loaded)).isEqualTo(1);
    }

    @Test
    void archiveWithoutSprInfoIsRefused() throws Exception {
        Map<?, ?> r = upload("bad.zip", zip(Map.of("data.xml", "<data/>")));
        assertThat(r.get("resultCode")).isEqualTo(1);
        // Without spr_info.xml the upload is refused, and the message names the missing file.
        assertThat((String) r.get("message")).contains("spr_info");
    }

    @Test
    void metaInfoKeepsEveryRequiredNsi() {
        // Unmarshalled directly with JAXB, with no server involved; both nsi entries under one
        // req_nsi must survive.
        ru.ixravik.uc.uccontainer.model.xml.metadata.MetaInfo meta = javax.xml.bind.JAXB.unmarshal(new java.io.StringReader(
                "<meta_info><req_nsi><nsi id='a'>nsi_FKR</nsi><nsi id='b'>nsi_KBK</nsi></req_nsi></meta_info>"),
                ru.ixravik.uc.uccontainer.model.xml.metadata.MetaInfo.class);
        assertThat(meta.getReqNsi()[0].getNsi()).hasSize(2);
    }

    /**
     * Package-visible and static, so CleanupTest can post JSON bodies through the same helper.
     */
    static HttpEntity<String> json(String body) {
        org.springframework.http.HttpHeaders h = new org.springframework.http.HttpHeaders();
        h.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, h);
    }
}
