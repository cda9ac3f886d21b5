/*
 * Connects the application to the crypto adapter ("Адаптер к СКЗИ") over HTTP for signing,
 * encryption, decryption, signature checks, certificate lists, pings and batches of crypto orders.
 * Most operations first look up a SignaturaSystemKey through AppSettingsService, by key name or
 * plugin id, and take its profile name, PIN code and adapter settings from it. They then post a
 * multipart form to a path under /skzi, at the URL that generateUrl builds. That URL is either a
 * remote host and port from the key's adapter settings, or localhost on the port PluginsRegister
 * reports for the local adapter plugin. Where an answer carries a Base64 "result" header, it must
 * decode to "ok" before the body is used. A body is returned as bytes, written under a fresh
 * UUID-named path in java.io.tmpdir, or unpacked into a target folder, and the two RestTemplates
 * built in the constructor are shared by all calls.
 */
package ru.ixravik.uc.uccontainer.web;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.uc.uccontainer.exception.CryptoOrderException;
import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.EncryptFileException;
import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.model.db.skzi.SignaturaSystemKey;
import ru.ixravik.uc.uccontainer.model.db.skzi.SkziAdapterConnectionSettings;
import ru.ixravik.uc.uccontainer.model.dto.CertificateDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptoOrder;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SignaturaKeyDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SkziAdapterConnectionSettingsDto;
import ru.ixravik.uc.uccontainer.model.dto.signatura.CryptoOrderAdapter;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Stateless apart from the two RestTemplates and the injected services, so one instance serves all
 * callers. Failures come back in one of two shapes: byte and path methods throw the operation's
 * own checked exception, or PluginSkziRequestException when the adapter cannot be reached.
 * Result-returning methods instead report failures as a Result with code 1 and a message, and code
 * 0 means success.
 */
@Service
public class SkziAdapterServiceImpl implements SkziAdapterService {

    private static final Logger log = LoggerFactory.getLogger(SkziAdapterServiceImpl.class);
    /**
     * Host used for every URL built in local mode, that is, when separated adapters are switched
     * off in the application settings.
     */
    private static final String LOCALHOST = "localhost";
    private static final String SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS = "Не указано имя профиля Сигнатура в системных настройках.";
    private static final String SIGNATURA_PROFILENAME_IS_EMPTY_IN_USER_SETTINGS = "Не указано имя профиля Сигнатура в профиле настроек пользователя.";
    /**
     * Prefix for adapter error messages, followed either by the HTTP status code and reason phrase
     * or by the message of the caught exception.
     */
    private static final String RESPONSE_ERROR_FROM_SKZI = "Ошибка при обращении к расширению \"Адаптер к СКЗИ\": ";
    /**
     * Message used whenever a ResourceAccessException shows that the adapter could not be reached.
     * It is both logged and passed on to the caller, as an exception or inside a Result.
     */
    private static final String PLUGIN_SKZI_NOT_AVAILABLE = "\"Адаптер к СКЗИ\" недоступен: просьба установить и/или активировать расширение.";
    private static final String GET_CERTS_LIST_ERROR = "Ошибка при получении списка сертификатов.";
    private static final String CALLING_SKZI_PLUGIN_TO_DECRYPT = "Вызов Расширения СКЗИ для расшифрования файла";
    /**
     * Name of the JVM system property that gives the temporary directory. Every temporary folder
     * and zip that this class writes is placed under it.
     */
    private static final String JAVA_IO_TMPDIR = "java.io.tmpdir";
    /**
     * Plugin id whose settings must hold exactly one Signatura key. Both decryptFileROKO variants
     * use that single key.
     */
    private static final String OKO_PLUGIN_ID = "325476";

    private final PluginsRegister pluginsRegister;
    /**
     * Client for all adapter calls except crypto orders. It connects within 10 seconds and waits
     * up to 10 minutes for a response.
     */
    public RestTemplate restTemplate;
    /**
     * Client used only by callAdapterToDoCryptoOrdersAndGetBytes. It has the same connect timeout
     * but a 30 minute read timeout, because it handles whole archives.
     */
    public RestTemplate restTemplateWithLongReadTimeout;

    private final AppSettingsService appSettingsService;

    /**
     * Builds both RestTemplates from the same injected builder. RestTemplateBuilder setters return
     * a new builder, so the two timeout settings do not leak into each other or into other users
     * of the builder.
     */
    public SkziAdapterServiceImpl(RestTemplateBuilder builder,
                                  PluginsRegister pluginsRegister, AppSettingsService appSettingsService) {

        this.restTemplate = builder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofMinutes(10)).build();

        this.restTemplateWithLongReadTimeout = builder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofMinutes(30)).build();

        // A ByteArrayHttpMessageConverter is appended to the converter list of each template. It
        // reads the byte[] bodies that the sign, encrypt, decrypt, unsign and crypto-order calls
        // ask for.
        restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        restTemplateWithLongReadTimeout.getMessageConverters().add(new ByteArrayHttpMessageConverter());

        this.pluginsRegister = pluginsRegister;
        this.appSettingsService = appSettingsService;
    }

    /**
     * Returns the registered port of a plugin as text, or null when PluginsRegister knows no
     * plugin with that id. generateUrl treats null as a sign that the local adapter is not
     * installed.
     */
    public String pluginPort(String id) {
        Plugin plugin = pluginsRegister.findById(id);

        if (plugin != null) return plugin.getPort().toString();
        else return null;
    }

    /**
     * Passing null for both filters sends the call to the last branch of the method below, which
     * reads all system keys.
     */
    @Override
    public List<SignaturaKeyDto> getAllSinaturaSystemKeysDto() {
        return getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings(null, null);
    }

    @Override
    public List<SignaturaKeyDto> getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings(String pluginId, String regNumOrg) {
        // Picks the settings query from which filters are non-null. Plugin id alone, registration
        // number alone, both together, or neither, in which case every key is returned.
        List<SignaturaSystemKey> sysKeys;
        if (pluginId != null && regNumOrg == null)
            sysKeys = appSettingsService.getSignaturaSystemKeysByPluginId(pluginId);
        else if (pluginId == null && regNumOrg != null) {
            sysKeys = appSettingsService.getSignaturaSystemKeysByRegNumOrg(regNumOrg);
        } else if (pluginId != null && regNumOrg != null) {
            sysKeys = appSettingsService.getSignaturaSystemKeysByPluginIdAndRegNumOrg(pluginId, regNumOrg);
        } else sysKeys = appSettingsService.getAllSignaturaSystemKeys();

        ArrayList<SignaturaKeyDto> keysDtos = new ArrayList<>();
        // Maps each key to a DTO holding its name and its recipient certificates. An empty or null
        // certificate string gives an empty array instead of null, so callers can iterate without
        // a check.
        for (SignaturaSystemKey sysKey : sysKeys) {
            SignaturaKeyDto keyDto = new SignaturaKeyDto();
            keyDto.setName(sysKey.getName());
            String[] certsArray;
            if (StringUtils.hasLength(sysKey.getRecipientsCertificates())) {
                // Recipients are stored as one string separated by semicolons, and every piece is
                // trimmed. Example: "certA; certB ;certC" gives ["certA", "certB", "certC"].
                certsArray = sysKey.getRecipientsCertificates().split(";");
                for (int j = 0; j < certsArray.length; j++) {
                    certsArray[j] = certsArray[j].trim();
                }
            } else {
                certsArray = new String[]{};
            }
            keyDto.setCerts(certsArray);
            keysDtos.add(keyDto);
        }
        return keysDtos;
    }

    /**
     * Public entry point for signing by key name. The response body comes back as a String, unlike
     * the attached-signature variants below, which work with bytes.
     */
    @Override
    public String signFile(String filePath, String keyName) throws SignFileException, PluginSkziRequestException {
        return signFileUsingSystemCerts(filePath, keyName);
    }

    /**
     * Throws SignFileException when no key has the given name, or when the key has a null or empty
     * profile name. The key's adapter settings may be null; generateUrl rejects that only when
     * separated adapters are on.
     */
    private String signFileUsingSystemCerts(String filePath, String keyName) throws SignFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new SignFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return signFileByProfileName(systemKey.getSkziAdapter(), filePath, systemKey.getProfileName(),
                    systemKey.getPinCode());
        } else throw new SignFileException("Не найден ключ " + keyName);
    }

    /**
     * Posts the profile name, PIN code and file as multipart parts to /skzi/sign-file-by-profile,
     * and returns the response body as text. The file is read from disk when the request is
     * written, not when the part is added.
     */
    private String signFileByProfileName(SkziAdapterConnectionSettings adapter, String filePath, String profileName, String pinCode)
            throws SignFileException, PluginSkziRequestException {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);
        body.add("file", new FileSystemResource(new File(filePath)));

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        // generateUrl runs outside the try, so its PluginSkziRequestException reaches the caller
        // directly instead of being wrapped in SignFileException.
        String url = generateUrl("/skzi/sign-file-by-profile", adapter);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<String> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    String.class);

            HttpStatus httpStatus = response.getStatusCode();
            // Only 4xx and 5xx statuses are treated as errors here. Any other status passes and
            // its body, which may be null, is returned.
            if (httpStatus.isError()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                throw new SignFileException(errorMsg);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            // Also catches the SignFileException thrown just above for an error status, and wraps
            // it again as the cause of a new SignFileException.
            log.error(e.getMessage(), e);
            throw new SignFileException(e);
        }
    }

    /**
     * Signs with an attached signature and returns the path of a temporary file that holds the
     * signed bytes. Key lookup and the profile-name check follow the same rules as
     * signFileUsingSystemCerts.
     */
    @Override
    public String signFileAttByKeyName(String filePath, String keyName)
            throws SignFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new SignFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return signFileAttByProfileName(systemKey.getSkziAdapter(), filePath, systemKey.getProfileName(), systemKey.getPinCode());
        } else throw new SignFileException("Не найден ключ " + keyName);
    }

    /**
     * Same lookup and checks as signFileAttByKeyName, but returns the signed bytes without writing
     * them to disk.
     */
    @Override
    public byte[] signFileAttByKeyNameAndGetBytes(String filePath, String keyName)
            throws SignFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new SignFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return signFileAttByProfileNameAndGetBytes(systemKey.getSkziAdapter(), filePath, systemKey.getProfileName(), systemKey.getPinCode());
        } else throw new SignFileException("Не найден ключ " + keyName);
    }

    /**
     * Writes the signed bytes under a fresh UUID subfolder of java.io.tmpdir, keeping the source
     * file name. Example: "/data/report.xml" becomes "<tmpdir>/<uuid>/report.xml". Two calls for
     * files with the same name therefore never overwrite each other, and the caller owns the
     * returned file.
     */
    private String signFileAttByProfileName(SkziAdapterConnectionSettings adapter, String filePath, String profileName, String pinCode) throws SignFileException, PluginSkziRequestException {
        Path dir = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Files.createDirectories(dir);
            Path signedFile = Path.of(dir.toString(), new File(filePath).getName());
            byte[] bytes = signFileAttByProfileNameAndGetBytes(adapter, filePath, profileName, pinCode);
            Files.write(signedFile, bytes);
            return signedFile.toString();
        } catch (IOException e) {
            throw new SignFileException(e);
        }
    }

    /**
     * Posts the profile, PIN and file to /skzi/sign-file-att-by-profile. The call succeeds only if
     * the status is 2xx, the "result" header is present and decodes to "ok", and the body is
     * non-null; each failed condition throws SignFileException.
     */
    private byte[] signFileAttByProfileNameAndGetBytes(SkziAdapterConnectionSettings adapter,
                                                       String filePath,
                                                       String profileName,
                                                       String pinCode)
            throws SignFileException, PluginSkziRequestException {

        log.info("start sign file {}", filePath);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);
        body.add("file", new FileSystemResource(new File(filePath)));

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/sign-file-att-by-profile", adapter);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);

            HttpStatus httpStatus = response.getStatusCode();
            // Stricter than the isError check in signFileByProfileName: 1xx and 3xx statuses are
            // rejected here as well.
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                throw new SignFileException(errorMsg);
            }

            HttpHeaders responseHeaders = response.getHeaders();
            log.debug("check sig responseHeaders = " + responseHeaders);
            // The adapter reports the outcome in a "result" header. A missing header is treated as
            // a failure even when the status is 2xx.
            String headerSigCheckResult = response.getHeaders().getFirst("result");
            if (headerSigCheckResult == null) {
                throw new SignFileException("Ошибка при подписании совмещенной ЭП.");
            }

            // The header value is Base64 text, decoded as UTF-8 and compared with "ok" ignoring
            // case. Example: "b2s=" decodes to "ok" and passes. Any other decoded text is appended
            // to the exception message, and invalid Base64 throws IllegalArgumentException, which
            // the generic catch wraps.
            headerSigCheckResult = new String(Base64.getDecoder().decode(headerSigCheckResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            if (!headerSigCheckResult.equalsIgnoreCase("ok")) {
                throw new SignFileException("Ошибка при подписании совмещенной ЭП. " + headerSigCheckResult);
            }

            log.debug("result header = " + headerSigCheckResult);

            log.info("finished sign file {}", filePath);

            // Checked last, so a missing header or a non-ok header is reported before an empty
            // body.
            if (response.getBody() == null) {
                throw new SignFileException("Ошибка при подписании совмещенной ЭП. " + headerSigCheckResult);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new SignFileException(e);
        }
    }

    /**
     * Delegates with fixed flags, because signAndEncryptFilesOnAbonentsUsingSystemKey always
     * requests sign=true, sigAtt=false and encFirst=true. Failures come back as a Result, never as
     * an exception.
     */
    @Override
    public Result signAndEncryptFilesOnAbonents(String sourceDir,
                                                String destinationDir,
                                                String keyName,
                                                String[] recipientsCertificates,
                                                boolean sign,
                                                boolean sigAtt)
    {
        return signAndEncryptFilesOnAbonentsUsingSystemKey(sourceDir,
                destinationDir, keyName, recipientsCertificates);
    }

    /**
     * Signs and/or encrypts every file in sourceDir as one zip exchange, and unpacks the adapter's
     * answer into destinationDir. When the caller passes no recipients, the key's stored list is
     * used, and the result is code 1 if that list is empty too.
     */
    @Override
    public Result signAndEncryptFilesByKeyName(String sourceDir,
                                               String destinationDir,
                                               String keyName,
                                               String[] recipientsCertificates,
                                               boolean sign,
                                               boolean sigAtt,
                                               boolean encFirst) {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                return new Result(1, SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            // use key from settings
            if (recipientsCertificates == null || recipientsCertificates.length == 0) {
                if (!StringUtils.hasLength(systemKey.getRecipientsCertificates()))
                    return new Result(1, "Не указан список сертификатов получателей для ключа " + keyName);
                // Splits and trims the stored list the same way
                // getSinaturaSystemKeysDtoByPluginIdAndRegNumOrgFromSettings does. Example: "a; b"
                // gives ["a", "b"].
                String[] certsArray = systemKey.getRecipientsCertificates().split(";");
                for (int i = 0; i < certsArray.length; i++) {
                    certsArray[i] = certsArray[i].trim();
                }
                recipientsCertificates = certsArray;
            }
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                return new Result(1, SIGNATURA_PROFILENAME_IS_EMPTY_IN_USER_SETTINGS);
            }

            return signAndEncrFilesByProfileArchive(systemKey.getSkziAdapter(), sourceDir, destinationDir,
                    recipientsCertificates, systemKey.getProfileName(),
                    systemKey.getPinCode(),
                    sign,
                    sigAtt,
                    encFirst);
        } else return new Result(1, "Не найден ключ " + keyName);
    }

    /**
     * Looks up the key by name and returns code 1 if the key is missing or its profile name is
     * empty. The recipients array is passed on as given, so it must be non-empty; see the joining
     * step in signAndEncrFilesByProfileArchive.
     */
    private Result signAndEncryptFilesOnAbonentsUsingSystemKey(String sourceDir, String destinationDir, String keyName, String[] recipientsCertificates) {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey == null) {
            return new Result(1, "Не найден ключ " + keyName);
        }
        String profileName = systemKey.getProfileName();
        if (StringUtils.isEmpty(systemKey.getProfileName())) {
            return new Result(1, SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
        }
        return signAndEncrFilesByProfileArchive(systemKey.getSkziAdapter(), sourceDir, destinationDir, recipientsCertificates, profileName, systemKey.getPinCode(),
                true, false, true);
    }

    /**
     * Zips the files of sourceDir into a temporary archive and posts it to
     * /skzi/sign-and-encrypt-on-abonents-by-profile-archive with the profile, PIN, joined
     * recipients and three flags. It then checks the "result" header and unpacks the returned zip
     * into destinationDir. All failures inside the request block become a Result with code 1.
     */
    private Result signAndEncrFilesByProfileArchive(SkziAdapterConnectionSettings adapter,
                                                    String sourceDir,
                                                    String destinationDir,
                                                    String[] recipientsCertificates,
                                                    String profileName,
                                                    String pinCode,
                                                    boolean sign,
                                                    boolean sigAtt,
                                                    boolean encFirst) {
        // A random UUID name in the temp directory keeps concurrent calls from sharing one source
        // archive.
        String tmpZip = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID() + ".zip").toString();

        try {
            // listFiles returns null when sourceDir is not a readable directory, and
            // requireNonNull then throws NullPointerException. This method does not catch it,
            // because only IOException is caught here, so it reaches the caller.
            MyFileUtils.compressFiles(Objects.requireNonNull(new File(sourceDir).listFiles()), tmpZip);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при шифровании");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);

        // Joins recipients with ";" and drops the trailing separator. Example: ["A", "B"] becomes
        // "A;B;" and then "A;B". With an empty array, substring(0, -1) throws
        // StringIndexOutOfBoundsException outside any try, so that exception goes to the caller.
        StringBuilder abonentsBuilder = new StringBuilder();
        for (String recipientsCertificate : recipientsCertificates) {
            abonentsBuilder.append(recipientsCertificate).append(";");
        }
        abonentsBuilder = new StringBuilder(abonentsBuilder.substring(0, abonentsBuilder.length() - 1));

        body.add("abonents", abonentsBuilder.toString());
        body.add("archive", new FileSystemResource(tmpZip));
        // The boolean flags are sent as form parts next to the archive, in the order sign, sigAtt,
        // encFirst.
        body.add("sign", sign);
        body.add("sigAtt", sigAtt);
        body.add("encFirst", encFirst);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url;
        // In this method a URL problem is reported as a Result, and the temporary archive is
        // deleted first, because the request block whose finally deletes it is never reached.
        try {
            url = generateUrl("/skzi/sign-and-encrypt-on-abonents-by-profile-archive", adapter);
        } catch (PluginSkziRequestException e) {
            new File(tmpZip).delete();
            return new Result(1, e.getMessage());
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);

            HttpStatus httpStatus = response.getStatusCode();
            // Any status other than 2xx returns code 1 at once. The finally below still removes
            // the source archive.
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                return new Result(1, errorMsg);
            }

            HttpHeaders responseHeaders = response.getHeaders();
            log.debug("encrypt and sign responseHeaders = " + responseHeaders);
            String headerSigCheckResult = response.getHeaders().getFirst("result");
            if (headerSigCheckResult == null) {
                // The Encrypt exceptions thrown in this block never reach the caller. The generic
                // catch turns them into a code-1 Result with a general encryption message, and
                // logs the original one.
                throw new EncryptFileException("Ошибка при шифровании. Подробности в лог файлах app.log и plugin-skzi.log");
            }

            headerSigCheckResult = new String(Base64.getDecoder().decode(headerSigCheckResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            if (!headerSigCheckResult.equalsIgnoreCase("ok")) {
                throw new EncryptFileException("Ошибка при шифровании. " + headerSigCheckResult);
            }

            log.debug("result header = " + headerSigCheckResult);

            if (response.getBody() == null) {
                throw new EncryptFileException("Ошибка при шифровании. " + headerSigCheckResult);
            }
            log.info("encrypt and sign finished");
            // The adapter answers with a zip archive. It is written to a second temporary file and
            // then unpacked into destinationDir. The received archive is deleted only after
            // unpacking succeeds; the source archive is always deleted.
            Path tmpEncZip = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID() + ".zip");
            // сохрание полученных байт массивов на диск
            Files.write(tmpEncZip, response.getBody());
            MyFileUtils.decompress(tmpEncZip.toString(), destinationDir);
            Files.deleteIfExists(tmpEncZip);
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            return new Result(1, PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при шифровании");
        } finally {
            // Runs on every exit of the request block, including the early code-1 returns, so the
            // source zip is removed after the adapter call whatever its outcome.
            new File(tmpZip).delete();
        }
        return new Result(0, "Файлы подписаны и зашифрованы успешно.");
    }

    /**
     * Decrypts with the only key configured for OKO_PLUGIN_ID, and rejects zero keys or more than
     * one. Failures to reach the adapter are wrapped in DecryptFileException, so this method
     * declares only that exception.
     */
    @Override
    public Path decryptFileROKO(String filePath) throws DecryptFileException {
        List<SignaturaSystemKey> keys = appSettingsService.getSignaturaSystemKeysByPluginId(OKO_PLUGIN_ID);
        if (keys.isEmpty()) {
            throw new DecryptFileException("Не найден ключ для расширения Отчетность КО. Необходимо настроить ключ для расширения.");
        } else if (keys.size() > 1) {
            throw new DecryptFileException("Найдено более одного ключа для расширения Отчетность КО. Необходимо настроить только один ключ для данного расширения.");
        }
        String keyName = keys.get(0).getName();
        try {
            return decryptFileSystem(filePath, keyName);
        } catch (PluginSkziRequestException e) {
            throw new DecryptFileException(e);
        }
    }

    /**
     * Thin entry point that passes straight to decryptFileSystem, which writes the plaintext into
     * a temporary folder and returns its path.
     */
    @Override
    public Path decryptFile(String filePath, String keyName) throws DecryptFileException, PluginSkziRequestException {
        return decryptFileSystem(filePath, keyName);
    }

    /**
     * Encrypts for the given recipient certificates with the named key's profile, and returns the
     * path of a temporary file holding the ciphertext. The rules for a missing key or an empty
     * profile name are the same as in the signing methods.
     */
    @Override
    public Path encryptFileByKeyName(String keyName, String[] recipientsCertificates, String filePath, boolean gzip) throws EncryptFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new EncryptFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return encryptFileByProfile(systemKey.getSkziAdapter(), systemKey.getProfileName(), systemKey.getPinCode(), recipientsCertificates, filePath, gzip);
        } else throw new EncryptFileException("Не найден ключ " + keyName);
    }

    /**
     * Same as encryptFileByKeyName, but returns the encrypted bytes and writes nothing to disk.
     */
    @Override
    public byte[] encryptFileByKeyNameAndGetBytes(String keyName, String[] recipientsCertificates, String filePath,
                                                  boolean gzip) throws EncryptFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new EncryptFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return encryptFileByProfileAndGetBytes(systemKey.getSkziAdapter(), systemKey.getProfileName(),
                    systemKey.getPinCode(), recipientsCertificates, filePath, gzip);
        } else throw new EncryptFileException("Не найден ключ " + keyName);
    }

    /**
     * Writes the encrypted bytes to a file named like the source inside a new UUID folder under
     * java.io.tmpdir. Example: "/in/data.xml" becomes "<tmpdir>/<uuid>/data.xml". The output keeps
     * the source name, so the UUID folder is what keeps results of concurrent calls apart.
     */
    @Override
    public Path encryptFileByProfile(SkziAdapterConnectionSettings adapter,
                                     String profileName,
                                     String pinCode,
                                     String[] recipientsCertificates,
                                     String filePath,
                                     boolean gzip) throws EncryptFileException, PluginSkziRequestException {
        Path tmpFolder = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());

        try {
            Files.createDirectories(tmpFolder);
            File encryptedFile = new File(tmpFolder.toString(), Path.of(filePath).getFileName().toString());
            byte[] bytes = encryptFileByProfileAndGetBytes(adapter,
                    profileName,
                    pinCode,
                    recipientsCertificates,
                    filePath,
                    gzip);
            Files.write(encryptedFile.toPath(), Objects.requireNonNull(bytes));
            return encryptedFile.toPath();
        } catch (IOException e) {
            throw new EncryptFileException(e);
        }
    }

    /**
     * Posts the profile, PIN, joined recipients, gzip flag and file to
     * /skzi/encrypt-file-on-abonents-by-profile. Returns the body only after a 2xx status, a
     * "result" header that decodes to "ok", and a non-null body.
     */
    @Override
    public byte[] encryptFileByProfileAndGetBytes(SkziAdapterConnectionSettings adapter,
                                                  String profileName,
                                                  String pinCode,
                                                  String[] recipientsCertificates,
                                                  String filePath,
                                                  boolean gzip) throws EncryptFileException, PluginSkziRequestException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // Joined as "A;B" with no trailing separator. An empty recipients array makes substring(0,
        // -1) throw StringIndexOutOfBoundsException before any request is sent.
        StringBuilder abonentsBuilder = new StringBuilder();
        for (String recipientsCertificate : recipientsCertificates) {
            abonentsBuilder.append(recipientsCertificate).append(";");
        }
        abonentsBuilder = new StringBuilder(abonentsBuilder.substring(0, abonentsBuilder.length() - 1));
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);
        body.add("abonents", abonentsBuilder.toString());
        body.add("gzip", gzip);
        body.add("file", new FileSystemResource(filePath));

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/encrypt-file-on-abonents-by-profile", adapter);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);

            HttpStatus httpStatus = response.getStatusCode();
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                throw new EncryptFileException(errorMsg);
            }

            HttpHeaders responseHeaders = response.getHeaders();
            log.debug("encrypt responseHeaders = " + responseHeaders);
            // Same header protocol as the signing calls: the header must be present, Base64
            // decoded as UTF-8, and equal to "ok" ignoring case.
            String headerResult = response.getHeaders().getFirst("result");
            if (headerResult == null) {
                throw new EncryptFileException("Ошибка при шифровании. Подробности в лог файлах app.log и plugin-skzi.log");
            }

            headerResult = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            if (!headerResult.equalsIgnoreCase("ok")) {
                throw new EncryptFileException("Ошибка при шифровании. " + headerResult);
            }

            log.debug("result header = " + headerResult);

            if (response.getBody() == null) {
                throw new EncryptFileException("Ошибка при шифровании. " + headerResult);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new EncryptFileException(e);
        }
    }

    /**
     * Decrypts by key name into a temporary file and returns its path. A missing key and an empty
     * profile name both throw DecryptFileException.
     */
    @Override
    public Path decryptFileByKeyName(String keyName, String filePath) throws DecryptFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new DecryptFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return decryptFileByProfile(systemKey.getSkziAdapter(), filePath, systemKey.getProfileName(), systemKey.getPinCode());
        } else throw new DecryptFileException("Не найден ключ " + keyName);
    }

    /**
     * Same checks as decryptFileByKeyName, but returns the decrypted bytes without writing them.
     */
    @Override
    public byte[] decryptFileByKeyNameAndGetBytes(String keyName, String filePath) throws DecryptFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new DecryptFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return decryptFileByProfileAndGetBytes(systemKey.getSkziAdapter(), filePath, systemKey.getProfileName(), systemKey.getPinCode());
        } else throw new DecryptFileException("Не найден ключ " + keyName);
    }

    /**
     * Follows the same rule as decryptFileROKO: exactly one key must be configured for
     * OKO_PLUGIN_ID. It differs only in the wording of its error messages.
     */
    @Override
    public Path decryptFileROKOUsingSystemKey(String filePath) throws DecryptFileException {
        List<SignaturaSystemKey> keys = appSettingsService.getSignaturaSystemKeysByPluginId(OKO_PLUGIN_ID);
        if (keys.isEmpty()) {
            throw new DecryptFileException("Не найден ключ для расширения Отчетность КО. Для корректной работы необходимо прикреить ключ к расширению.");
        } else if (keys.size() > 1) {
            throw new DecryptFileException("Найдено более одного ключа для расширения Отчетность КО. Для корректной работы необходимо прикреить только один ключ.");
        }
        String keyName = keys.get(0).getName();
        try {
            return decryptFileSystem(filePath, keyName);
        } catch (PluginSkziRequestException e) {
            throw new DecryptFileException(e);
        }
    }

    /**
     * Resolves the key by name and decrypts into a temporary file. It is the shared path used by
     * decryptFile and by both decryptFileROKO variants.
     */
    @Override
    public Path decryptFileSystem(String filePath, String keyName) throws DecryptFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new DecryptFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return decryptFileByProfile(systemKey.getSkziAdapter(), filePath, systemKey.getProfileName(), systemKey.getPinCode());
        } else throw new DecryptFileException("Ключ " + keyName + " не найден.");
    }

    /**
     * Writes the decrypted bytes under a fresh UUID folder in java.io.tmpdir, keeping the
     * encrypted file's name. Only I/O errors from the folder and the write are wrapped here.
     */
    @Override
    public Path decryptFileByProfile(SkziAdapterConnectionSettings adapter,
                                     String filePath,
                                     String profileName,
                                     String pinCode)
            throws DecryptFileException, PluginSkziRequestException {
        Path tmpFolder = Path.of(System.getProperty(JAVA_IO_TMPDIR), UUID.randomUUID().toString());
        try {
            Files.createDirectories(tmpFolder);
            File decryptedFile = new File(tmpFolder.toString(), Path.of(filePath).getFileName().toString());
            byte[] bytes = decryptFileByProfileAndGetBytes(adapter, filePath, profileName, pinCode);
            Files.write(decryptedFile.toPath(), Objects.requireNonNull(bytes));
            return decryptedFile.toPath();
        } catch (IOException e) {
            throw new DecryptFileException(e);
        }
    }

    /**
     * Posts the profile, PIN and file to /skzi/decrypt-file-by-profile. The response headers and
     * the decoded result are logged at info level, not debug as in the other calls.
     */
    @Override
    public byte[] decryptFileByProfileAndGetBytes(SkziAdapterConnectionSettings adapter,
                                                  String filePath,
                                                  String profileName,
                                                  String pinCode)
            throws DecryptFileException, PluginSkziRequestException {
        log.info(CALLING_SKZI_PLUGIN_TO_DECRYPT);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);
        body.add("file", new FileSystemResource(new File(filePath)));

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/decrypt-file-by-profile", adapter);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);

            HttpStatus httpStatus = response.getStatusCode();
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                throw new DecryptFileException(errorMsg);
            }
            HttpHeaders responseHeaders = response.getHeaders();
            log.info("decrypt responseHeaders = " + responseHeaders);

            // Header failures throw EncryptFileException, but the generic catch below turns them
            // into DecryptFileException. Callers therefore only ever see DecryptFileException or
            // PluginSkziRequestException.
            String headerResult = response.getHeaders().getFirst("result");
            if (headerResult == null) {
                throw new EncryptFileException("Ошибка при расшифровании. Подробности в лог файлах app.log и plugin-skzi.log");
            }

            headerResult = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            if (!headerResult.equalsIgnoreCase("ok")) {
                throw new EncryptFileException("Ошибка при расшифровании. " + headerResult);
            }

            log.info("result header = " + headerResult);

            if (response.getBody() == null) {
                throw new EncryptFileException("Ошибка при расшифровании. " + headerResult);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DecryptFileException(e);
        }
    }

    private String toBase64(String text) {
        return new String(Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Builds certificate DTOs from the key's stored recipient list without calling the adapter.
     * Each piece becomes both keyId and subject. Unlike the other splits in this class, the pieces
     * are not trimmed, so "a; b" gives " b" for the second one. An empty list still gives code 0.
     */
    @Override
    public Result getSavedCertificatesNames(String keyName) {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey == null) {
            return new Result(1, "Не найден ключ " + keyName);
        }
        String recipientsCertsStr = systemKey.getRecipientsCertificates();
        List<CertificateDto> certList = new ArrayList<>();
        if (StringUtils.hasLength(recipientsCertsStr)) {
            String[] certsNamesArray = recipientsCertsStr.split(";");
            for (String s : certsNamesArray) {
                CertificateDto certificateDto = new CertificateDto();
                certificateDto.setKeyId(s);
                certificateDto.setSubject(s);
                certList.add(certificateDto);
            }
        }
        return new Result(0, "Список сохраненных сертификатов получателей", certList);
    }

    /**
     * Asks the adapter for the certificate subjects available to the named key's profile. A
     * missing key or an empty profile name gives code 1 without any request.
     */
    @Override
    public Result getSignaturaRecipientsCertificatesByKeynameCallingAdapter(String keyName) {
        SignaturaSystemKey key = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (key != null) {
            if (key.getProfileName() == null || key.getProfileName().isEmpty()) {
                return new Result(1, "Не указано имя профиля Сигнатура в системных настройках.");
            }
            return getCertNamesByProfile(key.getSkziAdapter(), key.getProfileName(), key.getPinCode());
        } else {
            return new Result(1, "Ключ " + keyName + " не найден в системных настройках Оболочки.");
        }
    }

    /**
     * Calls the adapter directly with the given key's settings. There is no null or profile-name
     * check here, so the key must be non-null.
     */
    @Override
    public Result getRecipientsCertificatesOfKey(SignaturaSystemKey signaturaSystemKey) {
        return getCertNamesByProfile(signaturaSystemKey.getSkziAdapter(), signaturaSystemKey.getProfileName(), signaturaSystemKey.getPinCode());
    }

    /**
     * Posts the profile and PIN to /skzi/unique-subjects-by-profile and expects a JSON array of
     * strings. It returns code 0 with the list of subjects in the result.
     */
    private Result getCertNamesByProfile(SkziAdapterConnectionSettings adapter, String profileName, String pinCode) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url;
        try {
            url = generateUrl("/skzi/unique-subjects-by-profile", adapter);
        } catch (PluginSkziRequestException e) {
            return new Result(1, e.getMessage());
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<String[]> response = restTemplate.postForEntity(builder.toUriString(), requestEntity, String[].class);

            HttpStatus httpStatus = response.getStatusCode();
            if (httpStatus.isError()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                return new Result(1, errorMsg);
            }

            String[] subjects = response.getBody();
            // A null body counts as success with an empty list, so callers always get a non-null
            // list on code 0.
            if (subjects != null) {
                return new Result(0, null, Arrays.asList(subjects));
            } else return new Result(0, null, new ArrayList<>());

        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            return new Result(1, PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, GET_CERTS_LIST_ERROR);
        }
    }

    private Result getMyCertByProfile(SkziAdapterConnectionSettings adapter, String profileName, String pinCode) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url;
        try {
            url = generateUrl("/skzi/my-certificate-by-profile", adapter);
        } catch (PluginSkziRequestException e) {
            return new Result(1, e.getMessage());
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<CertificateDto> response = restTemplate.postForEntity(builder.build().toUriString(),
                    requestEntity, CertificateDto.class);

            HttpStatus httpStatus = response.getStatusCode();
            if (httpStatus.isError()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                return new Result(1, errorMsg);
            }

            CertificateDto myCert = response.getBody();
            if (myCert != null) {

                log.info("Получена информация о личном сертификате");
                log.info(myCert.toString());
            }

            return new Result(0, null, myCert);
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            return new Result(1, PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при получении списка сертификатов.");
        }
    }

    /**
     * Checks a detached signature. In daemon mode a plugin id is required and must map to exactly
     * one key; otherwise the call is forwarded to the private overload. It throws only
     * PluginSkziRequestException, and every other failure is a code-1 Result.
     */
    @Override
    public Result checkSig(String fileData, String fileSign, String pluginId, boolean isDaemon) throws PluginSkziRequestException {
        if (isDaemon) {
            // если вызывается демон, то идентификатор расширения должен быть указан
            if (pluginId != null) {
                List<SignaturaSystemKey> systemKeys = appSettingsService.getSignaturaSystemKeysByPluginId(pluginId);
                if (systemKeys.isEmpty())
                    return new Result(1, "Не найден ключ Сигнатуры в системных настройках для расширения = " + pluginId);
                else if (systemKeys.size() == 1) {
                    SignaturaSystemKey systemKeyDto = systemKeys.get(0);
                    if (systemKeyDto != null) {
                        return checkSigUsingSystemKey(fileData, fileSign, systemKeyDto.getName());
                    }
                    return new Result(1, "Не найден ключ для расшрирения с идентификатором = " + pluginId);
                } else {
                    return new Result(1, "Найдено более одного ключа Сигнатуры в системных настройках для расширения = " + pluginId);
                }
            } else
                return new Result(1, "Не указан иденитификатор расширения");
        } else {
            // The literal null cannot bind to a boolean, so this resolves to the private
            // four-argument overload with keyName null. It does not recurse into this method.
            return checkSig(fileData, fileSign, pluginId, null);
        }
    }

    /**
     * With a plugin id, exactly one key configured for that plugin is required. Without one, the
     * key is looked up by keyName. Zero or several plugin keys, or a failed name lookup, give code
     * 1.
     */
    private Result checkSig(String fileData, String fileSign, String pluginId, String keyName) throws PluginSkziRequestException {
        SignaturaSystemKey systemKey;
        if (pluginId != null) {
            List<SignaturaSystemKey> systemKeys = appSettingsService.getSignaturaSystemKeysByPluginId(pluginId);
            if (systemKeys.isEmpty())
                return new Result(1, "Не найден ключ Сигнатуры в системных настройках для расширения = " + pluginId);
            if (systemKeys.size() == 1) {
                systemKey = systemKeys.get(0);
            } else {
                return new Result(1, "Найдено более одного ключа Сигнатуры в системных настройках для расширения = " + pluginId);
            }
        } else systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);

        if (systemKey != null) {
            return checkSigUsingSystemKey(fileData, fileSign, systemKey.getName());
        }
        return new Result(1, "Не найден ключ в системных настройках для расширения = " + pluginId);
    }

    /**
     * Looks the key up again by name so that its profile and adapter settings are current, and
     * rejects an empty profile name with code 1.
     */
    private Result checkSigUsingSystemKey(String fileData, String fileSign, String keyName) throws PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        String profileName = systemKey.getProfileName();
        if (StringUtils.isEmpty(systemKey.getProfileName())) {
            return new Result(1, SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
        }
        return checkSigByProfile(systemKey.getSkziAdapter(), profileName, fileData, fileSign);
    }

    /**
     * Posts the profile name and the data and signature files, as two file parts, to
     * /skzi/check-signature-by-profile. No PIN code is sent. The adapter's own Result body is
     * returned as is.
     */
    private Result checkSigByProfile(SkziAdapterConnectionSettings adapter, String profileName, String fileData, String fileSign) throws PluginSkziRequestException {
        log.info("Вызов Расширения СКЗИ для проверки отсоединенной ЭП файла.");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("fileData", new FileSystemResource(fileData));
        body.add("fileSign", new FileSystemResource(fileSign));

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/check-signature-by-profile", adapter);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<Result> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    Result.class);
            HttpStatus httpStatus = response.getStatusCode();
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                return new Result(1, errorMsg);
            }
            // Returns the adapter's Result without looking at its code, so a failed signature
            // check comes back with the adapter's own code and message.
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, RESPONSE_ERROR_FROM_SKZI + e.getMessage());
        }
    }

    /**
     * Checks an attached signature with the named key. When deleteSig is true, the unsigned
     * content is also written to destFilePath.
     */
    @Override
    public Result checkSigAttByKeyName(String signedFile, String destFilePath, String keyName, boolean deleteSig)
            throws PluginSkziRequestException {
        return checkSigAttSystemSettings(signedFile, destFilePath, keyName, deleteSig);
    }

    /**
     * Checks an attached signature and returns the content without the signature as bytes. Every
     * failure throws SignFileException, except an unreachable adapter.
     */
    @Override
    public byte[] unsigAttByKeyNameAndGetBytes(String signedFile, String keyName) throws SignFileException, PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new SignFileException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return unsigAttByProfileAndGetBytes(systemKey.getSkziAdapter(), systemKey.getProfileName(), systemKey.getPinCode(), signedFile);
        } else throw new SignFileException("Не найден ключ " + keyName);
    }

    /**
     * Returns code 1 when the key is missing or has no profile name. Otherwise it passes the key's
     * adapter, profile and PIN to checkSigAttByProfile.
     */
    private Result checkSigAttSystemSettings(String signedFile, String destFilePath, String keyName, boolean deleteSig)
            throws PluginSkziRequestException {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            String profileName = systemKey.getProfileName();
            if (StringUtils.isEmpty(profileName)) {
                return new Result(1, SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return checkSigAttByProfile(systemKey.getSkziAdapter(), profileName, systemKey.getPinCode(), signedFile, destFilePath, deleteSig);
        } else {
            return new Result(1, "Не найден ключ с именем " + keyName);
        }
    }

    /**
     * Posts the profile, PIN, signed file and deleteSig flag to /skzi/check-sig-att-by-profile.
     * Only an unreachable adapter throws; every other outcome is returned as a Result.
     */
    private Result checkSigAttByProfile(SkziAdapterConnectionSettings adapter,
                                        String profileName,
                                        String pinCode,
                                        String signedFile,
                                        String destFilePath,
                                        boolean deleteSig) throws PluginSkziRequestException {

        log.info("Вызов Расширения СКЗИ для проверки совмещенной ЭП файла.");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);
        body.add("signedFile", new FileSystemResource(signedFile));
        body.add("deleteSig", deleteSig);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/check-sig-att-by-profile", adapter);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);
            HttpStatus httpStatus = response.getStatusCode();
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                return new Result(1, errorMsg);
            }

            HttpHeaders responseHeaders = response.getHeaders();
            log.debug("check sig responseHeaders = " + responseHeaders);
            String headerSigCheckResult = response.getHeaders().getFirst("result");
            // Outcomes: no header gives code 1. A decoded value other than "ok" gives code 1 with
            // that text. "ok" without deleteSig gives code 0. "ok" with deleteSig and a body
            // writes the body and returns code 0 with the bytes. "ok" with deleteSig and no body
            // gives code 1.
            if (headerSigCheckResult != null) {

                headerSigCheckResult = new String(Base64.getDecoder().decode(headerSigCheckResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                if (headerSigCheckResult.equalsIgnoreCase("ok")) {
                    log.debug("result header = " + headerSigCheckResult);
                    if (deleteSig && response.getBody() != null) {
                        // сохраняем полученные байт массивы на диск
                        Files.write(Path.of(destFilePath), response.getBody());
                        return new Result(0, "Подпись успешно проверена и удалена.", response.getBody());
                    } else if (!deleteSig) {
                        return new Result(0, "Подпись успешно проверена.");
                    } else
                        return new Result(1, "Подпись не валидна. " + headerSigCheckResult);
                } else {
                    return new Result(1, headerSigCheckResult);
                }
            } else return new Result(1, "Подпись не валидна.");
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, RESPONSE_ERROR_FROM_SKZI + e.getMessage());
        }
    }

    /**
     * Uses the same endpoint as checkSigAttByProfile with deleteSig fixed to true, so the adapter
     * returns the unsigned content, and that content is returned.
     */
    private byte[] unsigAttByProfileAndGetBytes(SkziAdapterConnectionSettings adapter,
                                                String profileName,
                                                String pinCode,
                                                String signedFile)
            throws SignFileException, PluginSkziRequestException{

        log.info("Вызов Расширения СКЗИ для проверки совмещенной ЭП файла.");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pinCode", pinCode);
        body.add("signedFile", new FileSystemResource(signedFile));
        body.add("deleteSig", true);

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/check-sig-att-by-profile", adapter);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);
            HttpStatus httpStatus = response.getStatusCode();
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                throw new SignFileException(errorMsg);
            }

            HttpHeaders responseHeaders = response.getHeaders();
            log.debug("check sig responseHeaders = " + responseHeaders);
            // Here a missing header, a non-ok result and a null body all throw SignFileException
            // instead of returning a Result.
            String headerSigCheckResult = response.getHeaders().getFirst("result");
            if (headerSigCheckResult == null) {
                throw new SignFileException("Подпись не валидна.");
            }

            headerSigCheckResult = new String(Base64.getDecoder().decode(headerSigCheckResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            if (!headerSigCheckResult.equalsIgnoreCase("ok")) {
                throw new SignFileException(headerSigCheckResult);
            }

            log.debug("result header = " + headerSigCheckResult);

            if (response.getBody() == null) {
                throw new SignFileException("Подпись не валидна. " + headerSigCheckResult);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            // Unlike the other wrappers, this catch builds a new message from the adapter error
            // prefix and the cause's message. The original exception is logged but not chained.
            log.error(e.getMessage(), e);
            throw new SignFileException("Ошибка при обращении к расширению \"Адаптер к СКЗИ\": " + e.getMessage());
        }
    }

    /**
     * Asks the adapter to confirm that the profile's certificates are usable, sending the key's
     * profile and PIN. The adapter's Result is returned as is; URL errors, HTTP errors and
     * unreachable adapters give code 1.
     */
    @Override
    public Result signaturaInitCheckByProfile(SignaturaSystemKey signaturaSystemKey) {
        log.info("Вызов расширения \"Адаптер к СКЗИ\" для проверки доступности сертификатов");

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", signaturaSystemKey.getProfileName());
        body.add("pinCode", signaturaSystemKey.getPinCode());

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url;
        try {
            url = generateUrl("/skzi/signatura-init-check-by-profile", signaturaSystemKey.getSkziAdapter());
        } catch (PluginSkziRequestException e) {
            return new Result(1, e.getMessage());
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<Result> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity,
                    Result.class);
            HttpStatus httpStatus = response.getStatusCode();
            if (httpStatus.isError()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();

                log.error(errorMsg);
                return new Result(1, errorMsg);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            return new Result(1, PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при обращении к расширению \"Адаптер к СКЗИ\": " + e.getMessage());
        }
    }

    /**
     * Copies only id, name, host and port from the DTO into a settings object, which is enough to
     * build a remote adapter URL.
     */
    private SkziAdapterConnectionSettings adapterConSettinsDtoToObjConverter(
            SkziAdapterConnectionSettingsDto dto) {

        SkziAdapterConnectionSettings obj = new SkziAdapterConnectionSettings();
        obj.setId(dto.getId());
        obj.setName(dto.getName());
        obj.setHost(dto.getHost());
        obj.setPort(dto.getPort());
        return obj;
    }

    /**
     * Pings the key's remote adapter. It returns code 1 when the key is missing, when it has no
     * adapter settings, or when separated adapters are switched off, because the false flag keeps
     * that check.
     */
    @Override
    public Result pingAdapterByKeyName(String keyName) {
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey == null) {
            return new Result(1, "Не найден ключ с именем " + keyName);
        }
        SkziAdapterConnectionSettings adapterConnectionSettings = systemKey.getSkziAdapter();
        if (adapterConnectionSettings != null)
            return connectionRemoteAdapterTest(adapterConnectionSettings, false);
        return new Result(1, "Для ключа " + keyName + " не найден настроенный адаптер СКЗИ.");
    }

    /**
     * Tests adapter settings passed in from the application settings. The true flag skips the
     * "separated adapters enabled" check, so the connection can be tested while that option is
     * off.
     */
    @Override
    public Result connectionRemoteAdapterTestFromAppSettings(SkziAdapterConnectionSettingsDto adapterConnectionSettingsDto) {
        SkziAdapterConnectionSettings adapterConnectionSettings = adapterConSettinsDtoToObjConverter(adapterConnectionSettingsDto);
        return connectionRemoteAdapterTest(adapterConnectionSettings, true);
    }

    /**
     * Sends GET /ping to the remote adapter and always answers with a new Result on a 2xx status.
     */
    private Result connectionRemoteAdapterTest(SkziAdapterConnectionSettings adapterConnectionSettings, boolean fromAppSettings) {
        log.info("Проверка соединения с удаленным адаптером СКЗИ");
        String url;

        try {
            url = generateUrlRemoteAdapter("/ping", adapterConnectionSettings, fromAppSettings);
        } catch (PluginSkziRequestException e) {
            return new Result(1, e.getMessage());
        }

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        try {
            ResponseEntity<Result> response = restTemplate.getForEntity(builder.toUriString(),
                    Result.class);
            HttpStatus httpStatus = response.getStatusCode();
            if (httpStatus.isError()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();

                log.error(errorMsg);
                return new Result(1, errorMsg);
            } else if (httpStatus.is2xxSuccessful()) {
                Result resultFromRespBody = response.getBody();
                String msg;
                if (resultFromRespBody != null)
                    msg = resultFromRespBody.getMessage();
                else msg = "Соединение с удалённым адаптером СКЗИ установлено";
                return new Result(0, msg);
            }
            // Reached only for statuses that are neither errors nor 2xx, such as 3xx. The
            // adapter's body is returned then, and it may be null.
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            return new Result(1, PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при обращении к расширению \"Адаптер к СКЗИ\": " + e.getMessage());
        }
    }

    private String generateUrlRemoteAdapter(String rest, SkziAdapterConnectionSettings adapterSettings,
                                            boolean fromAppsettings) throws PluginSkziRequestException {
        if (!fromAppsettings && !appSettingsService.isUseSeparatedSkziAdapters())
            throw new PluginSkziRequestException("Отключена настройка \"Использовать удаленные адаптеры СКЗИ\". " +
                    "Соединение не установлено.");

        if (StringUtils.isEmpty(adapterSettings.getHost()))
            throw new PluginSkziRequestException("Не указан хост удаленного адаптера СКЗИ в системных настройках Оболочки.");
        if (StringUtils.isEmpty(adapterSettings.getPort()))
            throw new PluginSkziRequestException("Не указан порт удаленного адаптера СКЗИ в системных настройках Оболочки.");
        return String.format("http://%s:%s%s", adapterSettings.getHost(), adapterSettings.getPort(), rest);
    }

    private String generateUrl(String rest, SkziAdapterConnectionSettings adapter)
            throws PluginSkziRequestException {
        String url;
        // The application-wide setting is read on every call, so switching it applies to the next
        // request without a restart.
        if (appSettingsService.isUseSeparatedSkziAdapters()) {
            if (adapter == null) {
                throw new PluginSkziRequestException(
                        "Включена настройка \"Использовать удаленные адаптеры СКЗИ\". В настройках ключа Сигнатуры не указан удаленный адаптер СКЗИ.");
            }
            if (StringUtils.isEmpty(adapter.getHost()))
                throw new PluginSkziRequestException("Не указан хост удаленного адаптера СКЗИ в системных настройках Оболочки.");
            // Unlike generateUrlRemoteAdapter, only null is rejected here, so an empty string port
            // would still be formatted into the URL.
            if (adapter.getPort() == null)
                throw new PluginSkziRequestException("Не указан порт удаленного адаптера СКЗИ в системных настройках Оболочки.");
            url = String.format("http://%s:%s%s", adapter.getHost(), adapter.getPort(), rest);
        } else {
            // local adapter plugin is registered under id 10001
            String portNumber = pluginPort("10001");
            // null from pluginPort means PluginsRegister has no entry for the local adapter
            // plugin.
            if (portNumber == null) {
                throw new PluginSkziRequestException("Неизвестен порт локального расширения \"Адаптер к СКЗИ\". Возможно расширение не установлено!");
            }
            url = String.format("http://%s:%s%s", SkziAdapterServiceImpl.LOCALHOST, portNumber, rest);
        }
        return url;
    }

    /**
     * Runs crypto orders on a file and writes the result into newFileDir. Every order is first
     * resolved to its key's profile and PIN, so an unknown key fails before any request. With no
     * orders at all, the file is copied unchanged under its own name, and an existing file there
     * is replaced.
     */
    @Override
    public Path doCryptoOrders(Path file,
                               Path newFileDir,
                               List<CryptoOrder> cryptoOrderForArchive,
                               List<CryptoOrder> cryptoOrdersForInnerFiles)
            throws CryptoOrderException, PluginSkziRequestException, IOException {

        // Both conversions run before any other check, so a missing key or empty profile in any
        // order throws CryptoOrderException even when the other list would be usable.
        List<CryptoOrderAdapter> coaArchive = cryptoOrdersToCryptoOrdersAdapterConverter(cryptoOrderForArchive);
        List<CryptoOrderAdapter> coaForInnerFiles = cryptoOrdersToCryptoOrdersAdapterConverter(cryptoOrdersForInnerFiles);

        if (coaArchive.isEmpty() && coaForInnerFiles.isEmpty()) {
            log.warn("Крипто-ордеры для архива, а также для внутренних файлов пустые!");
            Path doneArch = Path.of(newFileDir.toString(), file.getFileName().toString());
            Files.deleteIfExists(doneArch);
            Files.copy(file, doneArch, StandardCopyOption.REPLACE_EXISTING);
            return doneArch;
        }
        String keyName;
        // The adapter settings come from the first archive order's key if there is one, otherwise
        // from the first inner-file order's key. All orders in one call go to that one adapter.
        if (cryptoOrderForArchive != null && !cryptoOrderForArchive.isEmpty())
            keyName = cryptoOrderForArchive.get(0).getKeyName();
        else if (!cryptoOrdersForInnerFiles.isEmpty())
            keyName = cryptoOrdersForInnerFiles.get(0).getKeyName();
        else
            throw new CryptoOrderException("Не перечислены крипто-ордера ни для архива ни для файлов внутри архива.");

        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (systemKey.getProfileName() == null || systemKey.getProfileName().isEmpty()) {
                throw new CryptoOrderException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            SkziAdapterConnectionSettings skziAdapter = systemKey.getSkziAdapter();
            try {
                return doCryptoOrdersAndGetPath(file, newFileDir, coaArchive, coaForInnerFiles, skziAdapter);
            } catch (CryptoOrderException coe) {
                // Exactly one retry: a CryptoOrderException whose message contains "crc error", in
                // any case, sends the same archive again. A second failure of any kind propagates.
                // getMessage() must be non-null here, or toLowerCase throws NullPointerException.
                if (coe.getMessage().toLowerCase().contains("crc error")) {
                    log.error("Получили ошибку CRC Error. Отправляем архив на повторную крипто-обработку.");
                    return doCryptoOrdersAndGetPath(file, newFileDir, coaArchive, coaForInnerFiles, skziAdapter);
                } else
                    throw coe;
            }
        } else throw new CryptoOrderException("Не найден ключ " + keyName);
    }

    /**
     * Calls the adapter, picks the output name from the archive orders, and writes the bytes into
     * newFileDir after checking that the resolved path stays inside it.
     */
    private Path doCryptoOrdersAndGetPath(Path file,
                                          Path newFileDir,
                                          List<CryptoOrderAdapter> coaArchive,
                                          List<CryptoOrderAdapter> coaForInnerFiles,
                                          SkziAdapterConnectionSettings skziAdapter)
            throws CryptoOrderException, PluginSkziRequestException, IOException {

        byte[] bytes = callAdapterToDoCryptoOrdersAndGetBytes(file.toString(), coaArchive, coaForInnerFiles, skziAdapter);
        String newFileName = getNewFileNameFromArchOrders(coaArchive, file.getFileName().toString());
        Path doneArch = Path.of(newFileDir.toString(), newFileName);
        // Both paths are made absolute and normalized before comparing. Example: newFileDir "/out"
        // with name "../x.enc" normalizes to "/x.enc", which does not start with "/out" and is
        // rejected. The name "." resolves to "/out" itself and is rejected as well.
        Path baseDir = newFileDir.toAbsolutePath().normalize();
        Path target = doneArch.toAbsolutePath().normalize();
        if (!target.startsWith(baseDir) || target.equals(baseDir)) {
            throw new CryptoOrderException("Недопустимое имя файла: " + newFileName);
        }
        // Deleting first and then writing leaves a file holding exactly the new bytes. The file
        // has the chosen name even when an older file of that name existed.
        Files.deleteIfExists(doneArch);
        Files.write(doneArch, bytes);
        return doneArch;
    }

    /**
     * The last order with a non-null, non-empty new name wins, and null orders are skipped.
     * Example: names [null, "a.enc", "", "b.enc"] give "b.enc". An empty list keeps the original
     * name.
     */
    public static String getNewFileNameFromArchOrders(List<CryptoOrderAdapter> coaArchive, String originalFileName) {
        String newFileName = originalFileName;
        for (CryptoOrderAdapter coa : coaArchive) {
            if (coa != null && coa.getNewEncryptedName() != null && !coa.getNewEncryptedName().isEmpty()) {
                newFileName = coa.getNewEncryptedName();
            }
        }
        return newFileName;
    }

    /**
     * Posts both lists of converted orders and the file to /skzi/crypto-orders on the long-timeout
     * template. The header check and body check are the same as for encryption, but they throw
     * CryptoOrderException.
     */
    private byte[] callAdapterToDoCryptoOrdersAndGetBytes(
            String filePath,
            List<CryptoOrderAdapter> cryptoOrderForArchive,
            List<CryptoOrderAdapter> cryptoOrdersForInnerFiles,
            SkziAdapterConnectionSettings skziAdapter)
            throws CryptoOrderException, PluginSkziRequestException {

        log.info("start doing crypto orders for file {}", filePath);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        // The order lists are added as whole multipart parts, so they reach the adapter in
        // whatever form the template's converters give a List of CryptoOrderAdapter.
        body.add("archiveOrders", cryptoOrderForArchive);
        body.add("innerFilesOrders", cryptoOrdersForInnerFiles);
        body.add("file", new FileSystemResource(new File(filePath)));

        HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<>(body, headers);

        String url = generateUrl("/skzi/crypto-orders", skziAdapter);

        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplateWithLongReadTimeout.postForEntity(builder.toUriString(),
                    requestEntity,
                    byte[].class);

            HttpStatus httpStatus = response.getStatusCode();
            if (!httpStatus.is2xxSuccessful()) {
                String errorMsg = RESPONSE_ERROR_FROM_SKZI + httpStatus.value() + " " + httpStatus.getReasonPhrase();
                log.error(errorMsg);
                throw new CryptoOrderException(errorMsg);
            }
            String headerResult = response.getHeaders().getFirst("result");
            if (headerResult == null) {
                throw new CryptoOrderException("Ошибка при выполнении крипто-ордеров в адаптере СКЗИ.");
            }

            headerResult = new String(Base64.getDecoder().decode(headerResult.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            if (!headerResult.equalsIgnoreCase("ok")) {
                throw new CryptoOrderException("Ошибка при выполнении крипто-ордеров в адаптере СКЗИ. " + headerResult);
            }

            log.info("order done for archive {}, result header = {}", filePath, headerResult);

            if (response.getBody() == null) {
                throw new CryptoOrderException("Ошибка при выполнении крипто-ордеров в адаптере СКЗИ. " + headerResult);
            }
            return response.getBody();
        } catch (ResourceAccessException e) {
            log.warn(e.getMessage());
            log.warn(PLUGIN_SKZI_NOT_AVAILABLE);
            throw new PluginSkziRequestException(PLUGIN_SKZI_NOT_AVAILABLE);
        } catch (Exception e) {
            // Also wraps the CryptoOrderException instances thrown above. The retry in
            // doCryptoOrders reads getMessage() of this wrapper, which for a cause-only
            // constructor usually holds the cause's class name and message.
            log.error(e.getMessage(), e);
            throw new CryptoOrderException(e);
        }
    }

    /**
     * A null list becomes an empty list, which doCryptoOrders treats as "no orders for this
     * level". Order is preserved one to one.
     */
    private List<CryptoOrderAdapter> cryptoOrdersToCryptoOrdersAdapterConverter(
            List<CryptoOrder> co
    )
            throws CryptoOrderException {
        List<CryptoOrderAdapter> orders = new ArrayList<>();
        if (co != null) {
            for (CryptoOrder cryptoOrder : co) {
                orders.add(cryptoOrderToCryptoOrderAdapterConverter(cryptoOrder));
            }
        }
        return orders;
    }

    /**
     * Attaches the key's profile name and PIN to an order. Throws CryptoOrderException if the
     * order names an unknown key or a key with an empty profile name. A null order in the list
     * makes co.getKeyName() throw NullPointerException.
     */
    private CryptoOrderAdapter cryptoOrderToCryptoOrderAdapterConverter(
            CryptoOrder co
    )
            throws CryptoOrderException {
        String keyName = co.getKeyName();
        SignaturaSystemKey systemKey = appSettingsService.getSignaturaSystemKeyByName(keyName);
        if (systemKey != null) {
            if (StringUtils.isEmpty(systemKey.getProfileName())) {
                throw new CryptoOrderException(SIGNATURA_PROFILENAME_IS_EMPTY_IN_SYSTEM_SETTINGS);
            }
            return new CryptoOrderAdapter(systemKey.getProfileName(), systemKey.getPinCode(), co);
        } else throw new CryptoOrderException("Не найден ключ " + keyName);
    }

}
