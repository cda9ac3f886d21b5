/*
 * Binds the plugin's version, build date, server port and XBRL service URL from
 * application.properties into a Lombok data bean. Only xbrl.url has a fallback, so a missing key
 * among the others fails startup.
 */
package ru.ixravik.uc.plugin.conveyor.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = "classpath:application.properties")
@Data
public class ConfigProperties {
    @Value("${project.version}")
    private String projectVersion; //Версия
    @Value("${project.date}")
    private String projectDate; //Дата
    @Value("${server.port}")
    private String serverPort; //Номер порта расширения

    @Value("${xbrl.url:http://localhost:5575}")
    private String xbrlUrl; //URL сервиса XBRL

    /**
     * Returns the same fixed name as ConveyorApplication.PLUGIN_NAME.
     */
    public String getPluginName() {
        return "conveyor";
    }
}
