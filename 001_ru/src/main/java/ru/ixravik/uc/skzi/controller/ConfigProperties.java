/*
 * Holds three Spring-injected strings: plugin id and project version from application.properties,
 * and the shell port from a JVM system property.
 */
package ru.ixravik.uc.skzi.controller;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Data
@Configuration("controllerConfigProperties")
@PropertySource("classpath:application.properties")
public class ConfigProperties {
	@Value("${plugin.id}")
	private String pluginId;
	/**
	 * A SpEL map lookup yields null when the system property is absent.
	 */
	@Value("#{systemProperties['delta.shell.port']}")
	private String shellPort;
	@Value("${project.version}")
	private String projectVersion;
}
