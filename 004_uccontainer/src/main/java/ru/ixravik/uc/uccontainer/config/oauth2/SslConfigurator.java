/*
 * Builds an Apache HttpClient for HTTPS calls that trusts either a truststore loaded from a
 * configured location or the JVM's default trust store, and pools its connections through a
 * manager sized from properties. createHttpClient is the entry point: it returns null when the
 * enabled flag is off, otherwise validates the settings and builds the client. A configured
 * location requires a password. loadResource turns the location into a classpath or filesystem
 * resource. Each call builds a new client with its own connection pool.
 */
package ru.ixravik.uc.uccontainer.config.oauth2;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Конфигуратор SSL для HTTP-клиентов СКЗИ.
 * Создаёт настроенный CloseableHttpClient с поддержкой:
 * <ul>
 *   <li>Кастомный truststore (skzi.ssl.truststore.*)</li>
 *   <li>Стандартный Java cacerts</li>
 *   <li>Пул соединений (MaxTotal, DefaultMaxPerRoute, ValidateAfterInactivity)</li>
 * </ul>
 * При delta.skzi.ssl.enabled=false возвращает null.
 */
@Component
public class SslConfigurator {

    private static final Logger log = LoggerFactory.getLogger(SslConfigurator.class);

    /**
     * Defaults to false, so without this property createHttpClient returns null and callers must
     * cope with a null client.
     */
    @Value("${delta.skzi.ssl.enabled:false}")
    private boolean sslEnabled;

    /**
     * An empty default means no custom truststore, so the JVM default trust material is used.
     */
    @Value("${skzi.ssl.truststore.location:}")
    private String truststoreLocation;

    /**
     * Must be non-empty whenever a location is set; validateSslConfiguration enforces this before
     * any loading.
     */
    @Value("${skzi.ssl.truststore.password:}")
    private String truststorePassword;

    /**
     * Passed to KeyStore.getInstance, so a type the JVM does not support fails there with
     * KeyStoreException.
     */
    @Value("${skzi.ssl.truststore.type:JKS}")
    private String truststoreType;

    /**
     * Cap on pooled connections across all routes; with the defaults of 100 total and 50 per
     * route, at most two hosts can reach their per-route limit at the same time.
     */
    @Value("${skzi.resttemplate.connection.MaxTotal:100}")
    private int connectionMaxTotal;

    @Value("${skzi.resttemplate.connection.DefaultMaxPerRoute:50}")
    private int connectionDefaultMaxPerRoute;

    /**
     * Idle time in milliseconds after which a pooled connection is checked before it is reused.
     */
    @Value("${skzi.resttemplate.connection.ValidateAfterInactivity:5000}")
    private int connectionValidateAfterInactivity;

    /**
     * Создаёт CloseableHttpClient с настроенным SSL.
     *
     * <ul>
     *   <li>Если задан truststoreLocation — загружает кастомный truststore</li>
     *   <li>Если не задан — использует стандартный Java cacerts</li>
     * </ul>
     *
     * @return настроенный CloseableHttpClient или null, если SSL выключен
     */
    public CloseableHttpClient createHttpClient() throws Exception {
        // Returns early without validating, so a half-filled truststore config goes unnoticed
        // while the flag is off.
        if (!sslEnabled) {
            log.debug("SSL отключен, HttpClient создается без SSL настройки");
            return null;
        }
        // Validation runs first so a missing password surfaces as IllegalStateException with a
        // readable message rather than a failure inside KeyStore.load.
        validateSslConfiguration();
        return doCreateHttpClient();
    }

    private CloseableHttpClient doCreateHttpClient() throws Exception {
        SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();

        // Uses the same non-empty test as validateSslConfiguration, so both methods pick the same
        // branch.
        if (truststoreLocation != null && !truststoreLocation.isEmpty()) {
            // Загружаем кастомный truststore
            Resource truststoreResource = loadResource(truststoreLocation);
            KeyStore trustStore = KeyStore.getInstance(truststoreType);
            try (InputStream is = truststoreResource.getInputStream()) {
                // try-with-resources closes the stream even when load throws; a wrong password or
                // corrupt file propagates as IOException out of createHttpClient.
                trustStore.load(is, truststorePassword.toCharArray());
            }
            // A null trust strategy means server certificates are checked only against this store
            // with the standard trust manager.
            sslContextBuilder.loadTrustMaterial(trustStore, null);
            log.info("Truststore загружен: {}", truststoreLocation);
        } else {
            // Используем стандартный Java cacerts ($JAVA_HOME/lib/security/cacerts)
            sslContextBuilder.loadTrustMaterial((java.security.KeyStore) null, null);
            log.info("Используется стандартный Java cacerts для проверки SSL сертификатов");
        }

        // No key material is loaded, so the client presents no client certificate during the
        // handshake.
        SSLContext sslContext = sslContextBuilder.build();
        // This constructor applies the library's default hostname verification to HTTPS
        // connections.
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext);

        // The registry maps URL schemes to socket factories; plain http stays unencrypted and only
        // https uses the configured SSL context.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", socketFactory)
                .build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        connectionManager.setMaxTotal(connectionMaxTotal);
        connectionManager.setDefaultMaxPerRoute(connectionDefaultMaxPerRoute);
        connectionManager.setValidateAfterInactivity(connectionValidateAfterInactivity);

        // With a connection manager set, the manager's registry decides the socket factory for
        // pooled connections; passing the same factory here keeps both paths consistent.
        return HttpClients.custom()
                .setSSLSocketFactory(socketFactory)
                .setConnectionManager(connectionManager)
                .build();
    }

    /**
     * Валидация SSL-конфигурации.
     * Если указан truststore (location), требуется и пароль (password).
     * Если truststore НЕ указан — допускается использование стандартного Java cacerts ($JAVA_HOME/lib/security/cacerts).
     */
    private void validateSslConfiguration() {
        if (truststoreLocation != null && !truststoreLocation.isEmpty()) {
            if (truststorePassword == null || truststorePassword.isEmpty()) {
                throw new IllegalStateException(
                    "SSL включён и указан truststore (skzi.ssl.truststore.location), " +
                    "но не задан пароль. Укажите skzi.ssl.truststore.password " +
                    "в конфигурационном файле skzi-ssl.yml");
            }
            log.info("Конфигурация SSL с кастомным truststore прошла валидацию: {}", truststoreLocation);
        } else {
            log.info("SSL включён, но truststore не указан. " +
                     "Будет использоваться стандартный Java cacerts. " +
                     "Убедитесь, что необходимые сертификаты добавлены через keytool в $JAVA_HOME/lib/security/cacerts");
        }
    }

    /**
     * Example: "classpath:certs/trust.jks" becomes a classpath resource "certs/trust.jks",
     * "file:/opt/ts.jks" becomes the filesystem path "/opt/ts.jks", and any other string is used
     * as a filesystem path as is. Existence is not checked here; a missing file fails later at
     * getInputStream.
     */
    private Resource loadResource(String location) {
        if (location.startsWith("classpath:")) {
            String path = location.substring("classpath:".length());
            return new org.springframework.core.io.ClassPathResource(path);
        }
        if (location.startsWith("file:")) {
            String path = location.substring("file:".length());
            return new FileSystemResource(path);
        }
        return new FileSystemResource(location);
    }
}
