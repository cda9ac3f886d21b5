/*
 * Binds plugin, version and archiver settings into one Spring configuration bean and registers the
 * Swagger 2 API description. Values come from application properties, except the shell port, which
 * is read from JVM system properties. Once injection is done, init copies the integrity flag into
 * a Properties object and passes the archiver executable path to ArjUtil. The getters then return
 * the bound values.
 */
package ru.ixravik.uc.skzi.config;

import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import ru.ixravik.uc.skzi.utils.ArjUtil;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
public class ConfigProperties {
	@Value("${plugin.id}")
	private String pluginId; 
	/**
	 * SpEL reads this from the JVM system properties map, not from application property files, so
	 * it is only set when the JVM is started with that system property.
	 */
	@Value("#{systemProperties['delta.shell.port']}")
	private String shellPort; 
	@Value("${project.version}")
	private String projectVersion; 
	@Value("${project.date}")
	private String projectDate;
	/**
	 * Defaults to "no" when the key is absent; init stores this same string in properties.
	 */
	@Value("${arj.check.integrity:no}")
	private String arjCheckIntegrity;
	/**
	 * The empty default stops startup from failing when the key is missing; init passes it to
	 * ArjUtil as it is.
	 */
	@Value("${arj.executable.path:}")
	private String arjExecutablePath;
	
	/**
	 * Not bound from configuration; init() puts arj.check.integrity into it at start.
	 */
	private Properties properties = new Properties();
	
	@PostConstruct
	void init() {
		properties.setProperty("arj.check.integrity", arjCheckIntegrity);
		ArjUtil.setArjExecutable(arjExecutablePath);
	}

	/**
	 * Adds a Docket bean that drives the Swagger 2 API description.
	 */
	@Bean
	public Docket productApi() {
	    // Swagger 2 documentation covers only handlers under ru.ixravik.uc.skzi.
	    return new Docket(DocumentationType.SWAGGER_2).select()
	      .apis(RequestHandlerSelectors.basePackage("ru.ixravik.uc.skzi")).build();
	}
	
	public String getPluginId() {
		return pluginId;
	}

	public String getShellPort() {
		return shellPort;
	}

	public String getProjectVersion() {
		return projectVersion;
	}

	public String getProjectDate() {
		return projectDate;
	}
	
	public String getArjCheckIntegrity() {
		return arjCheckIntegrity;
	}

	public String getArjExecutablePath() {
		return arjExecutablePath;
	}

	public Properties getProperties() {
		return properties;
	}
	
	
}
