/*
 * Maps custom skzi.ssl.* settings onto Spring Boot's server.ssl.* keys before the application
 * context is created. When SSL is off, it forces server.ssl.enabled to false and stops. When SSL
 * is on, a keystore location is required and must exist as a file or as a resource, or startup
 * fails. A truststore is optional: it is mapped only if it is configured and found, and a missing
 * one only logs a warning. The mapped keys are added as the highest-priority property source.
 */
package ru.ixravik.uc.skzi.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Пост-процессор окружения для SSL
 * Преобразует кастомные свойства skzi.ssl.* в стандартные server.ssl.*
 * 
 * Поддерживает:
 * - Keystore (обязательно при включенном SSL)
 * - Truststore (опционально, для mTLS)
 * 
 * Если truststore не настроен, будет использоваться стандартный Java truststore (cacerts)
 */
public class SslConfig implements EnvironmentPostProcessor {

	private static final Logger log = LoggerFactory.getLogger(SslConfig.class);

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		// A missing key counts as false, so SSL stays off unless it is enabled explicitly.
		Boolean sslEnabled = environment.getProperty("skzi.ssl.enabled", Boolean.class, false);
		
		if (!sslEnabled) {
			log.info("SSL отключен (skzi.ssl.enabled=false)");
			// Принудительно отключаем SSL
			environment.getSystemProperties().put("server.ssl.enabled", "false");
			return;
		}

		log.info("Настройка SSL для Адаптера СКЗИ");
		
		// Проверяем keystore (обязательно)
		String keystoreLocation = environment.getProperty("skzi.ssl.keystore.location");
		// Null and empty are both treated as unset, and either one stops startup.
		if (keystoreLocation == null || keystoreLocation.isEmpty()) {
			throw new IllegalStateException(
				"Keystore location (skzi.ssl.keystore.location) не указан в файле config/skzi-ssl.yml. " +
				"Запуск приложения невозможен."
			);
		}
		
		// Проверяем существование keystore
		File keystoreFile = new File(keystoreLocation);
		if (!keystoreFile.exists()) {
			// Может быть, путь указан как classpath ресурс
			boolean isClasspathResource = resourceExists(environment, keystoreLocation);
			if (!isClasspathResource) {
				throw new IllegalStateException(
					"Keystore не найден по пути: " + keystoreLocation + ". " +
					"Запуск приложения невозможен."
				);
			}
		}
		
		log.info("Keystore найден: {}", keystoreLocation);
		
		// Преобразуем настройки keystore
		MutablePropertySources propertySources = environment.getPropertySources();
		Map<String, Object> sslProps = new HashMap<>();
		
		// Keystore (обязательно)
		sslProps.put("server.ssl.enabled", "true");
		sslProps.put("server.ssl.key-store", keystoreLocation);
		sslProps.put("server.ssl.key-store-password", environment.getProperty("skzi.ssl.keystore.password"));
		// If type or alias is not set, they fall back to pkcs12 and adapter-skzi.
		sslProps.put("server.ssl.key-store-type", environment.getProperty("skzi.ssl.keystore.type", "pkcs12"));
		sslProps.put("server.ssl.key-alias", environment.getProperty("skzi.ssl.keystore.alias", "adapter-skzi"));
		
		// Truststore (опционально)
		String truststoreLocation = environment.getProperty("skzi.ssl.truststore.location");
		// An empty string counts as not configured, the same as a missing key.
		boolean truststoreConfigured = truststoreLocation != null && !truststoreLocation.isEmpty();
		
		if (truststoreConfigured) {
			// Проверяем существование truststore
			File truststoreFile = new File(truststoreLocation);
			// If the truststore is not found, no trust-store keys are added and startup continues.
			boolean truststoreExists = truststoreFile.exists() || resourceExists(environment, truststoreLocation);
			
			if (truststoreExists) {
				log.info("Truststore найден: {}", truststoreLocation);
				sslProps.put("server.ssl.trust-store", truststoreLocation);
				sslProps.put("server.ssl.trust-store-password", environment.getProperty("skzi.ssl.truststore.password"));
				sslProps.put("server.ssl.trust-store-type", environment.getProperty("skzi.ssl.truststore.type", "pkcs12"));
			} else {
				log.warn("Truststore не найден по пути: {}. Будет использоваться только keystore.", truststoreLocation);
			}
		} else {
			log.info("Truststore не настроен. Будет использоваться стандартный Java truststore (cacerts).");
			log.info("Если требуется mTLS (клиентская аутентификация), настройте skzi.ssl.truststore.location");
		}
		
		// addFirst puts this map ahead of every other source, including system properties, so
		// these server.ssl.* values win over any set elsewhere.
		propertySources.addFirst(new MapPropertySource("skzi-ssl-mapping", sslProps));
		
		log.info("SSL успешно настроен:");
		log.info("  - Keystore: {}", keystoreLocation);
		log.info("  - Keystore type: {}", environment.getProperty("skzi.ssl.keystore.type", "pkcs12"));
		if (truststoreConfigured) {
			// This repeats the existence check so the truststore is logged only if it was actually
			// mapped above.
			String tLocation = environment.getProperty("skzi.ssl.truststore.location");
			File truststoreFile = new File(tLocation);
			if (truststoreFile.exists() || resourceExists(environment, tLocation)) {
				log.info("  - Truststore: {}", tLocation);
			}
		} else {
			log.info("  - Truststore: не настроен (используется Java cacerts)");
		}
	}

	/**
	 * Проверяет существование ресурса в classpath
	 */
	private boolean resourceExists(ConfigurableEnvironment environment, String location) {
		// Any exception during resolution counts as "not found" rather than stopping startup.
		try {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			Resource resource = resolver.getResource(location);
			return resource.exists();
		} catch (Exception e) {
			log.debug("Ресурс не найден: {}", location, e);
			return false;
		}
	}
}
