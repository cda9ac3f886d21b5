/*
 * Gathers application settings from application.properties through @Value placeholders, many with
 * defaults, and exposes them through Lombok-generated accessors. A few hand-written getters derive
 * values: directories from the JVM working directory, and a JWK URL with a fallback. After field
 * injection, Spring calls the autowired loader, which copies an environment property source named
 * "delta-config-map" into a Properties object. The certificate directory list stays a raw string
 * and is parsed on each call to getCryptoproCertsDirs.
 */
package ru.ixravik.uc.uccontainer.config;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Data;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Lombok generates a getter and setter for each field. It skips only methods whose exact name
 * already exists, so getJwkUrl is still generated alongside getJWK_URL.
 */
@Data
@Configuration
@PropertySource("classpath:application.properties")
public class ConfigProperties {

    /**
     * Takes the parent of the working directory and appends a separator. For example, user.dir
     * "/opt/app/bin" gives "/opt/app/".
     */
    public String getProjectDir() {
        return Path.of(System.getProperty("user.dir")).toAbsolutePath().getParent().toString() + File.separator;
    }

    public String getArchDir() {
        // The project directory already ends with a separator and another is added. For example,
        // "/opt/app/" becomes "/opt/app//archives/".
        return getProjectDir() + File.separator + "archives" + File.separator;
    }

    /**
     * A configured JWK URL wins; otherwise the UAA URL is returned. Both default to null, so the
     * result is null when neither key is set.
     */
    public String getJWK_URL() {
        if (jwkUrl != null)
            return jwkUrl;
        return uaaUrl;
    }

    /**
     * Placeholders without a ":" default, like this one, make bean creation fail when the key is
     * absent from every property source.
     */
    @Value("${project.version}")
    private String projectVersion;
    @Value("${project.date}")
    private String projectDate;
    @Value("${paths.config}")
    private String configPath;
    private Properties deltaConfigProperties = new Properties();
    @Value("${paths.plugins}")
    private String pluginsPath;
    @Value("${paths.plugins.tmp}")
    private String pluginsTmpPath;
    @Value("${paths.plugins.upload}")
    private String pluginsUploadPath;
    @Value("${paths.nsi}")
    private String nsiPath;
    @Value("${paths.nsi.tmp}")
    private String nsiTmpPath;
    @Value("${paths.nsi.upload}")
    private String nsiUploadPath;
    @Value("${paths.pak_meta}")
    private String pakMetaPath;
    @Value("${paths.pak_meta.tmp}")
    private String pakMetaTmpPath;
    @Value("${paths.pak_meta.upload}")
    private String pakMetaUploadPath;
    @Value("${paths.plugins-backend-xml}")
    private String pluginBackendXmlPath;
    @Value("${paths.uniclient-update}")
    private String uniclientUpdatePath;
    @Value("${paths.uniclient-download}")
    private String uniclientDownloadPath;
    @Value("${paths.transport_packages_in-upload}")
    private String transportPackagesInUpload;
    @Value("${paths.transport_packages_in-mail}")
    private String transportPackagesInMail;
    @Value("${paths.docs}")
    private String docs;
    @Value("${paths.docs_help}")
    private String help;
    @Value("${spring.datasource.url}")
    private String dbUrl;
    @Value("${spring.datasource.username}")
    private String dbUsername;
    @Value("${spring.datasource.password}")
    private String dbPassword;
    @Value("${spring.datasource.driver-class-name}")
    private String dbDriver;
    @Value("${delta.db.separate:no}")
    private String dbSeparate;
    /**
     * The SpEL default "#{null}" leaves the field null rather than an empty string when the key is
     * missing. getJWK_URL relies on this for its null check.
     */
    @Value("${delta.uaa.url:#{null}}")
    private String uaaUrl;
    @Value("${delta.jwk.url:#{null}}")
    private String jwkUrl;
    @Value("${delta.security.authentication:singleuser}")
    private String authentication;
    @Value("${delta.oauth2.url:#{null}}")
    private String oauth2Url;
    @Value("${delta.gateway.config:#{null}}")
    private String gatewayConfig;
    @Value("${delta.browser.start:no}")
    private String startBrowser;
    @Value("${delta.tray.icon:no}")
    private String deltaTrayIcon;
    /**
     * Int fields are converted at startup, so a non-numeric value prevents the context from
     * starting.
     */
    @Value("${delta.lk.timeoutconnect:100000}")
    private int lkTimeoutConnect;
    @Value("${delta.lk.timeoutread:90000}")
    private int lkTimeoutRead;
    @Value("${delta.lk.timeoutreceips:5}")
    private int lkTimeoutReceips;
    @Value("${delta.lk.timeouties:31}")
    private int lkTimeoutIes;
    /**
     * Sizes are held in an int, so configured values above Integer.MAX_VALUE (about 2.1 billion)
     * fail conversion. The defaults of 50000000 and 100000000 fit.
     */
    @Value("${delta.lk.chanksize:50000000}")
    private int lkChankSize;
    @Value("${delta.lk.solidsize:100000000}")
    private int lkSolidSize;
    @Value("${delta.lk.usechanks:yes}")
    private String lkUseChanks;
    @Value("${delta.lk.aspera.use:no}")
    private String lkUseAspera;
    @Value("${paths.ascp}")
    private String lkAscp;
    @Value("${delta.lk.aspera.host:203.0.113.75}")
    private String lkAsperaHost;
    @Value("${delta.lk.aspera.sshport:35100}")
    private String lkSshPort;
    @Value("${delta.lk.aspera.faspport:35100}")
    private String lkFaspPort;
    @Value("${delta.lk.ta.filename.formcodeonly:no}")
    private String taLkFilenameFormCodeOnly;
    @Value("${delta.lk.tafoiv.extract:yes}")
    private String taLkFoivExtract;
    @Value("${delta.journal.exeed:10000}")
    private int journalExeed;
    @Value("${delta.report.access.use:yes}")
    private String reportAccess;
    @Value("${delta.report.access.change.days:366}")
    private int reportAccessChangeDays;
    @Value("${logging.file.name}")
    private String logFileName;
    @Value("${delta.syslog:off}")
    private String syslogState;
    @Value("${delta.syslog.rfc:3164}")
    private String syslogRFC;
    @Value("${delta.syslog.application:Delta}")
    private String syslogApplication;
    @Value("${delta.syslog.protocol:udp}")
    private String syslogProtocol;
    @Value("${delta.syslog.host:localhost}")
    private String syslogHost;
    @Value("${delta.syslog.port:514}")
    private String syslogPort;
    @Value("${delta.syslog.ssl:no}")
    private String syslogSSL;
    @Value("${delta.syslog.secret:#{null}}")
    private String syslogSecret;
    @Value("${delta.mailer.debug:no}")
    private String mailerDebug;
    @Value("${delta.cryptopro.encryptionalg:1.2.643.7.1.1.5.1.1}")
    private String cryptoproEncryptionalg;
    @Value("${mail.notice.tls:yes}")
    private String mailNoticeTls;
    @Value("${mail.notice.ssl.protocols:#{null}}")
    private String mailNoticeProtocols;
    @Value("${mail.notice.auth:yes}")
    private String mailNoticeAuth;
    /**
     * Kept as a String although the default is numeric, so callers must parse it themselves.
     */
    @Value("${delta.security.token.duration:720}")
    private String deltaTokenDuration;
    @Value("${delta.org_profile:yes}")
    private String useOrgProfile;
    @Value("${delta.demo_banner:yes}")
    private String showH2DemoBanner;
    @Value("${delta.plugins.conveyor.enable:yes}")
    private String enableConveyor;
    @Value("${delta.notice.limit:1000}")
    private String noticeLimit;
    /**
     * Receipt delay notices: IES and LK delays in minutes, FOIV delay in hours.
     */
    @Value("${delta.receipts.ies.delay:120}")
    private int receiptsIesDelay;
    @Value("${delta.receipts.lk.delay:60}")
    private int receiptsLkDelay;
    @Value("${delta.receipts.foiv.delay:24}")
    private int receiptsFoivDelay;
    /**
     * Spring's string-to-boolean conversion accepts "yes"/"no" as well as "true"/"false", so these
     * "yes" defaults become true.
     */
    @Value("${delta.receipts.ies.delay.enable:yes}")
    private boolean receiptsIesDelayEnable;
    @Value("${delta.receipts.lk.delay.enable:yes}")
    private boolean receiptsLkDelayEnable;
    @Value("${delta.receipts.foiv.delay.enable:yes}")
    private boolean receiptsFoivDelayEnable;
    @Value("${delta.receipts.show.delay.enable:yes}")
    private boolean receiptsShowDelayEnable;
    /**
     * CryptoPro certificate scan: directories separated by ";", minimum interval between scans in
     * seconds, days before expiry to warn.
     */
    @Value("${delta.cryptopro.certs.dirs:}")
    private String cryptoproCertsDirsList;
    /**
     * Measured in seconds; the default of 300 equals five minutes.
     */
    @Value("${delta.cryptopro.certs.min.refresh.interval:300}")
    private int cryptoproCertsMinRefreshInterval;
    @Value("${delta.cryptopro.certs.expiration.days:30}")
    private int cryptoproCertsExpirationDays;
    @Value("${delta.cryptopro.keys.expiration.days:30}")
    private int cryptoproKeysExpirationDays;
    @Value("${delta.sse.enable:yes}")
    private boolean sseEnable;
    @Value("${delta.sse.report.enable:yes}")
    private boolean sseReportEnabled;

    /** The keys of delta.config, as DeltaInitializer put them into the environment. */
    @Autowired
    void loadDeltaConfigProperties(ConfigurableEnvironment environment) {
        // get returns null when no source has this name. null fails the instanceof test below, so
        // nothing is copied and the Properties stay empty.
        org.springframework.core.env.PropertySource<?> source = environment.getPropertySources().get("delta-config-map");
        if (source instanceof MapPropertySource) {
            // Entries are copied with their original object types. Properties.getProperty returns
            // null for any value that is not a String, so non-String entries are reachable only
            // through get.
            deltaConfigProperties.putAll(((MapPropertySource) source).getSource());
        }
    }

    public List<Path> getCryptoproCertsDirs() {
        // Splits on ";", trims each part and drops blank parts before converting to Path. For
        // example, " /a ; ;/b" yields [/a, /b]. The empty default splits to a single "" that is
        // filtered out, giving an empty list. A part with invalid path syntax makes Path.of throw
        // InvalidPathException.
        return Arrays.stream(cryptoproCertsDirsList.split(";")).map(String::trim)
                .filter(d -> !d.isEmpty()).map(Path::of).collect(Collectors.toList());
    }
}
