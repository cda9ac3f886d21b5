/*
 * Gathers the server address, the core and vkord endpoints, their local-start flags and the vkord
 * token from configuration into public final fields, each set once by constructor injection.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WebProperties {

    public final String APP_HOST;
    public final String APP_PORT;

    public final String APP_URL;
    public final String CORE_URL;
    public final Boolean CORE_NEED_LOCAL_START;

    public final String VKORD_URL;

    public final Boolean VKORD_NEED_LOCAL_START;

    public final String VKORD_TOKEN;

    public WebProperties(
            @Value("${server.port}") String appPort,
            @Value("${server.host}") String appHost,
            @Value("${xbrlCore.url}") String coreUrl,
            @Value("${xbrlCore.needLocalStart}") Boolean coreNeedLocalStart,
            @Value("${vkord.url}") String vkordUrl,
            @Value("${vkord.needLocalStart}") Boolean vkordNeedLocalStart,
            @Value("${vkord.token}") String vkordToken
    ) {
        this.APP_PORT = appPort;
        this.APP_HOST = appHost;
        // Built from the two fields just assigned, so they must be set first; e.g. host "h" and
        // port "8080" give "h:8080/".
        this.APP_URL = makeURL(APP_HOST, APP_PORT);
        this.CORE_URL = coreUrl;
        this.CORE_NEED_LOCAL_START = coreNeedLocalStart;

        this.VKORD_URL = vkordUrl;
        this.VKORD_NEED_LOCAL_START = vkordNeedLocalStart;
        this.VKORD_TOKEN = vkordToken;
    }

    private static String makeURL(String host, String port) {
        return host + ":" + port + "/";
    }

}
