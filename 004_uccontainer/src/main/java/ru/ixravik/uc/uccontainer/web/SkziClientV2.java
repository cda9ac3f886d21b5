/*
 * Sends signing, signing-with-encryption, decryption, signature-check, canonicalization and
 * certificate-listing requests over HTTP to a local plugin process whose port is looked up in
 * PluginsRegister under id "10001". Most public operations first decide which credentials to use:
 * the first key of the user's plugin entry in the stored profile, either in profile-name mode or
 * through certificate directory files pulled by stored code, otherwise the system-wide settings
 * from ProfileService with the same two modes. Private helpers then build multipart or JSON
 * requests to "/skzi/v2/..." endpoints and send them through one shared RestTemplate. Signing and
 * decryption report failures by throwing their checked exceptions, the other operations mostly by
 * returning a Result with code 1, and decrypted bytes are written into a fresh temporary folder.
 */
package ru.ixravik.uc.uccontainer.web;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.ixravik.uc.uccontainer.exception.DecryptFileException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.model.SignaturaSystemCertsPaths;
import ru.ixravik.uc.uccontainer.model.SignaturaSystemCertsPaths2;
import ru.ixravik.uc.uccontainer.model.dto.CertificateDto;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.AuthorizedProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.PluginDtoBase;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.KeyDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.PluginSKZIDto;
import ru.ixravik.uc.uccontainer.model.xml.plugins.Plugin;
import ru.ixravik.uc.uccontainer.service.PluginsRegister;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.ProfileService;

/**
 * Registered as a Spring bean; the single RestTemplate built in the constructor is shared by every
 * request this instance sends, and no per-call state is kept in fields.
 */
@Component
public class SkziClientV2 {

    private static final Logger log = LoggerFactory
            .getLogger(SkziClientV2.class);

    private static final String URL = "http://localhost:";

    /**
     * Field-injected; supplies the stored user profile read by getPluginSKZIDto and turns stored
     * file codes into local File objects through pullFile.
     */
    @Autowired
    private ProfileDBService profileDBService;

    /**
     * Field-injected; source of the system-wide settings used when the user's key is absent or has
     * no usable certificate files.
     */
    @Autowired
    private ProfileService profileService;

    private final PluginsRegister pluginsRegister;

    private final RestTemplate restTemplate;

    @Autowired
    public SkziClientV2(RestTemplateBuilder restTemplateBuilder, PluginsRegister pluginsRegister) {
        // The template comes from the Spring Boot builder, so customizers registered with that
        // builder apply to it.
        this.restTemplate = restTemplateBuilder.build();
        // The byte-array converter is appended at the end of the list, after the converters
        // already present; the decrypt methods read their responses as byte[].
        this.restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        this.pluginsRegister = pluginsRegister;
    }

    /**
     * возвращает порт плагина (если плагина нет в зарегистрированных плагинах,
     * то null)
     *
     */
    public String pluginPort(final String id) {
        // Every caller in this class passes "10001", and a null here is what each public method
        // reports as the plugin port being unknown.
        Plugin plugin = pluginsRegister.findById(id);
        if (plugin != null) {
            // The port is turned into text because it is concatenated straight into the URL
            // string.
            return plugin.getPort().toString();
        }
        return null;
    }

    /**
     * Scans the plugin list of the stored profile for the entry with id "10001" and returns it, or
     * null when the list is null or has no such entry. The loop does not stop at the first match,
     * so if the id appears twice the later entry wins.
     */
    public PluginSKZIDto getPluginSKZIDto() {
        PluginSKZIDto skziDto = null;
        // The cast assumes the stored profile is an AuthorizedProfileDto; any other profile type
        // fails here with ClassCastException.
        AuthorizedProfileDto profile = (AuthorizedProfileDto) profileDBService
                .getProfile();
        List<PluginDtoBase> list = profile.getPlugins();
        if (list != null) {
            for (PluginDtoBase pluginDtoBase : list) {
                // equals is called on the entry's id, so an entry with a null id throws
                // NullPointerException; the matching entry is cast to PluginSKZIDto, and an entry
                // of another class under this id would fail the cast.
                if (pluginDtoBase.getId().equals("10001")) {
                    skziDto = ((PluginSKZIDto) pluginDtoBase);
                }
            }
        }
        return skziDto;
    }

    /**
     * Метод для получения текущего ключа СКЗИ.
     */
    private KeyDto getCurrentSKZIKey() {
        // Only the first key of the list is used; further keys in the profile are ignored by every
        // operation here. The result is null when there is no plugin entry, no key list or an
        // empty one, and callers treat that as a reason to use system settings or to fail,
        // depending on the method.
        KeyDto keyDto = null;
        PluginSKZIDto skziDto = getPluginSKZIDto();
        if (skziDto != null) {
            List<KeyDto> keyDtoList = skziDto.getKeys();
            if (keyDtoList != null && keyDtoList.size() > 0)
                keyDto = keyDtoList.get(0);
        }
        return keyDto;
    }

    /**
     * Follows keyDto.paths.personal.code, a stored file code that profileDBService.pullFile turns
     * into a File; a null anywhere along that chain gives null.
     */
    private File getCurrentSKZIPersonalCert() {
        KeyDto keyDto = getCurrentSKZIKey();
        if (keyDto != null && keyDto.getPaths() != null && keyDto.getPaths().getPersonal() != null) {
            String personalCertCode = keyDto.getPaths().getPersonal().getCode();
            if (personalCertCode != null)
                return profileDBService.pullFile(personalCertCode);
        }
        return null;
    }

    /**
     * Same chain as the personal one but through paths.local; a null from either of these two
     * methods makes signing, encryption and the certificate-listing methods switch to system
     * settings.
     */
    private File getCurrentSKZIPublicCert() {
        KeyDto keyDto = getCurrentSKZIKey();
        if (keyDto != null && keyDto.getPaths() != null && keyDto.getPaths().getLocal() != null) {
            String publicCertCode = keyDto.getPaths().getLocal().getCode();
            if (publicCertCode != null) {
                return profileDBService.pullFile(publicCertCode);
            }
        }
        return null;
    }

    /**
     * Подписание одного файла, сертификаты берутся из профиля пользователя
     * или из системных настроек
     */
    public String signFile(final String filePath) throws SignFileException {
        log.info("Вызов Расширения СКЗИ для подписания файла");
        // The port is checked first, so a missing plugin is reported before any profile or
        // settings lookup.
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            throw new SignFileException("Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }
        KeyDto keyDto = getCurrentSKZIKey();
        // Priority order: profile-name mode on the user's key, then the user's own certificate
        // files, then system settings (profile name first, then certificate file paths). The first
        // source that applies is used and later ones are not consulted.
        if (keyDto != null && keyDto.isUseSignatureProfile()) {
            // StringUtils.isEmpty is true for both null and "", so either counts as no profile
            // name and the call fails instead of falling through.
            if (StringUtils.isEmpty(keyDto.getSignatureProfileName())) {
                throw new SignFileException("В настройках Адаптера к СКЗИ не указано имя профиля СКАД Сигнатура.");
            }
            return signFileByProfileName(filePath, portNumber, keyDto.getSignatureProfileName());
        }

        File personalCert = getCurrentSKZIPersonalCert();
        File publicCert = getCurrentSKZIPublicCert();
        // Both files are needed; when only one of them resolves, neither is used and the whole
        // request falls back to system settings.
        if (personalCert == null || publicCert == null) {
            //Ничего не найдено в текущем профиле пользователя, изовать сертификаты установленные в системных настоиках
            log.info("Справочники сертификатов Сигнатура не настроены в профиле пользователя, поэтому" +
                    " будут использоны общие сертификты настроенные в разделе \"Настройки приложение\" - \"Системные\"");

            // System settings are read on each call; their profile-name mode takes priority over
            // their file paths just as on the user's key.
            SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
            if (sys.isUseSignatureProfile()) {
                if (StringUtils.isEmpty(sys.getSignatureProfileName())) {
                    throw new SignFileException("В системных настройках не указано имя профиля СКАД Сигнатура.");
                }
                return signFileByProfileName(filePath, portNumber, sys.getSignatureProfileName());
            }

            if (StringUtils.isEmpty(sys.getPublicCert()) || StringUtils.isEmpty(sys.getPersonalCert())) {
                throw new SignFileException("Справочники сертификатов Сигнатура в системных настройках не указаны");
            }

            // The system paths are checked on the local disk because FileSystemResource reads them
            // only when the multipart body is written; the user-profile files are not checked this
            // way.
            if (!new File(sys.getPublicCert()).exists() || !new File(sys.getPersonalCert()).exists()) {
                throw new SignFileException("Файлы справочников сертификатов Сигнатура, указанные в системных настройках не существуют");
            }

            return singFilesByCertsFiles(filePath, portNumber, new File(sys.getPersonalCert()), new File(sys.getPublicCert()));

        }
        // Reached only when both user-profile certificate files resolved and the key is not in
        // profile-name mode.
        return singFilesByCertsFiles(filePath, portNumber, personalCert, publicCert);
    }

    /**
     * Sends the document and the profile name as multipart form parts, leaving key selection to
     * the plugin by that name. The response body text is returned unchanged and is null if the
     * plugin sends none. Any failure of the call, including HTTP error statuses that RestTemplate
     * raises, is logged and wrapped in SignFileException.
     */
    private String signFileByProfileName(String filePath, String portNumber, String profileName) throws SignFileException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        // FileSystemResource does not read the file here; its content is streamed while the
        // request is written, so a missing source file shows up inside the try block and is
        // wrapped like any other call failure.
        body.add("file", new FileSystemResource(new File(filePath)));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        String url = URL + portNumber + "/skzi/v2/sign-file-by-profile";
        // The URL is parsed before the try block, so a parse failure escapes as an unchecked
        // IllegalArgumentException rather than as SignFileException.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<String> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, String.class);
            return response.getBody();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new SignFileException(e);
        }
    }

    /**
     * Multipart request carrying the document plus both certificate directories as file parts, so
     * the plugin signs with these instead of a named profile. The return value and error handling
     * match signFileByProfileName.
     */
    private String singFilesByCertsFiles(String filePath, String portNumber, File personalCert, File publicCert) throws SignFileException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("file", new FileSystemResource(new File(filePath)));
        body.add("personalCert", new FileSystemResource(personalCert));
        body.add("publicCert", new FileSystemResource(publicCert));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        String url = URL + portNumber + "/skzi/v2/sign-file";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<String> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, String.class);
            return response.getBody();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new SignFileException(e);
        }
    }

    /**
     * Метод для подписания и шифрования файла
     * Метод получает путь к файлу, путь, по которому следует сохранить, а так же список выбранных абонентов, которым шифровать данные
     */
    public Result signAndEncryptFilesOnAbonents(String sourceDir, String destinationDir, String[] recipientsCertificates) {
        // Same source priority as signFile, but failed checks come back as Result code 1 instead
        // of exceptions. The HTTP call in the helpers is not wrapped, so RestTemplate exceptions
        // reach the caller, and both helpers need a non-empty recipientsCertificates array.
        log.info("Вызов Расширения СКЗИ для подписания и шифрования файлов");

        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1,
                    "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        KeyDto keyDto = getCurrentSKZIKey();
        // Profile-name mode on the user's key wins even when certificate files are also stored for
        // it.
        if (keyDto != null && keyDto.isUseSignatureProfile()) {
            if (StringUtils.isEmpty(keyDto.getSignatureProfileName())) {
                return new Result(1, "В настройках Адаптера к СКЗИ не указано имя профиля СКАД Сигнатура.");
            }
            return signAndEncrFilesOnAbonentsByProfileName(sourceDir, destinationDir, recipientsCertificates,
                    portNumber, keyDto.getSignatureProfileName());
        }

        File privateCert = getCurrentSKZIPersonalCert();
        File publicCert = getCurrentSKZIPublicCert();
        if (privateCert == null || publicCert == null) {
            //Ничего не найдено в текущем профиле пользователя, изовать сертификаты установленные в системных настоиках
            log.info("Справочники сертификатов Сигнатура не настроены в профиле пользователя, поэтому" +
                    " будут использоны общие сертификты настроенные в разделе \"Настройки приложение\" - \"Системные\"");

            SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
            if (sys.isUseSignatureProfile()) {
                String profileName = sys.getSignatureProfileName();
                if (StringUtils.isEmpty(sys.getSignatureProfileName())) {
                    return new Result(1, "В системных настройках не указано имя профиля СКАД Сигнатура.");
                }
                return signAndEncrFilesOnAbonentsByProfileName(sourceDir, destinationDir, recipientsCertificates,
                        portNumber, profileName);
            }

            if (StringUtils.isEmpty(sys.getPublicCert()) || StringUtils.isEmpty(sys.getPersonalCert())) {
                return new Result(1, "Справочники сертификатов Сигнатура в систеных настройках не указаны");
            }

            if (!new File(sys.getPublicCert()).exists() || !new File(sys.getPersonalCert()).exists()) {
                return new Result(1, "Файлы справочников сертификатов Сигнатура, указанные в системных настройках не существуют");
            }

            return signAndEncrFilesOnAbonentsByCertFiles(sourceDir, destinationDir, recipientsCertificates,
                    portNumber, new File(sys.getPersonalCert()), new File(sys.getPublicCert()));

        }

        return signAndEncrFilesOnAbonentsByCertFiles(sourceDir, destinationDir, recipientsCertificates, portNumber, privateCert, publicCert);
    }

    /**
     * Sends the certificate directories as file parts, while the source and destination
     * directories travel as plain strings, so the plugin accesses them itself by path. Recipients
     * go as one ';'-joined field. The decoded Result body is returned unchanged, null when the
     * body is empty.
     */
    private Result signAndEncrFilesOnAbonentsByCertFiles(String sourceDir, String destinationDir, String[] recipientsCertificates,
                                                         String portNumber, File privateCert, File publicCert) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("personalCert", new FileSystemResource(privateCert));
        body.add("publicCert", new FileSystemResource(publicCert));
        body.add("pathFrom", sourceDir);
        body.add("pathTo", destinationDir);
        StringBuilder abonentsBuilder = new StringBuilder();
        // Appends ';' after every recipient, e.g. {"A","B"} gives "A;B;", and the next step drops
        // the last character to leave "A;B".
        for (String recipientsCertificate : recipientsCertificates) {
            abonentsBuilder.append(recipientsCertificate).append(";");
        }
        // Precondition: at least one recipient. With an empty array the builder is empty and
        // substring(0, -1) throws StringIndexOutOfBoundsException; a null array fails already in
        // the loop.
        abonentsBuilder = new StringBuilder(abonentsBuilder.substring(0, abonentsBuilder.length() - 1));
        body.add("abonents", abonentsBuilder.toString());

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);
        String url = URL + portNumber + "/skzi/v2/sign-and-encrypt-on-abonents";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        // postForObject converts the JSON body into Result; an HTTP error status or an unreachable
        // plugin raises a RestClientException, which is not caught here.
        return restTemplate.postForObject(builder.toUriString(), requestEntity, Result.class);
    }

    /**
     * Profile-name counterpart of the method above: a profileName field replaces both certificate
     * parts, while the directory fields and the recipient joining are identical, including the
     * need for a non-empty recipient array.
     */
    private Result signAndEncrFilesOnAbonentsByProfileName(String sourceDir, String destinationDir, String[] recipientsCertificates,
                                                             String portNumber, String profileName) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("pathFrom", sourceDir);
        body.add("pathTo", destinationDir);
        StringBuilder abonentsBuilder = new StringBuilder();
        for (String recipientsCertificate : recipientsCertificates) {
            abonentsBuilder.append(recipientsCertificate).append(";");
        }
        abonentsBuilder = new StringBuilder(abonentsBuilder.substring(0, abonentsBuilder.length() - 1));
        body.add("abonents", abonentsBuilder.toString());

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);
        String url = URL + portNumber + "/skzi/v2/sign-and-encrypt-on-abonents-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        return restTemplate.postForObject(builder.toUriString(), requestEntity, Result.class);
    }

    /**
     * Расшифровка файла
     */
    public Path decryptFile(final String filePath) throws DecryptFileException {

        // The source choice differs from signFile: only a missing key switches to system settings.
        // If a key exists without profile-name mode, the user's certificate files must resolve,
        // and decryptFileUserSettings throws rather than falling back when they don't.
        KeyDto keyDto = getCurrentSKZIKey();
        if (keyDto != null) {
            if (keyDto.isUseSignatureProfile()) {
                if (StringUtils.isEmpty(keyDto.getSignatureProfileName())) {
                    throw new DecryptFileException("В настройках Адаптера к СКЗИ не указано имя профиля СКАД Сигнатура.");
                }
                // decryptFileSystemByProfile sends the file path rather than the file bytes, so
                // the plugin reads filePath itself.
                return decryptFileSystemByProfile(filePath, keyDto.getSignatureProfileName());
            } else { //настройки в профиле ползователя
                return decryptFileUserSettings(filePath);
            }
        } else { //настройки в системных установках
            return decryptFileSystemNew(filePath);
        }

    }

    /**
     * System-settings branch of decryptFile: a configured profile mode wins over certificate
     * paths, and an empty name in that mode is an error, not a fallback to the paths.
     */
    public Path decryptFileSystemNew(String filePath) throws DecryptFileException {
        SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
        if (sys.isUseSignatureProfile()) {
            if (StringUtils.isEmpty(sys.getSignatureProfileName())) {
                throw new DecryptFileException("В системных настройках не указано имя профиля СКАД Сигнатура.");
            }
            return decryptFileSystemByProfile(filePath, sys.getSignatureProfileName());
        }
        return decryptFileSystemCerts(filePath);
    }

    /**
     * Uploads the encrypted file and both certificate directories as multipart parts and receives
     * the decrypted bytes as the response body.
     */
    public Path decryptFileUserSettings(String filePath) throws DecryptFileException {
        log.info("Вызов Расширения СКЗИ для расшифрования файла");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            throw new DecryptFileException("Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        File personalCert = getCurrentSKZIPersonalCert();
        File publicCert = getCurrentSKZIPublicCert();

        if (personalCert == null || publicCert == null) {
            throw new DecryptFileException("Справочники сертификатов в профиле пользователя не найдены.");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("file", new FileSystemResource(new File(filePath)));
        body.add("personalCert", new FileSystemResource(personalCert));
        body.add("publicCert", new FileSystemResource(publicCert));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        String url = URL + portNumber + "/skzi/v2/decrypt-file";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, byte[].class);
            // Each call writes into a new random-UUID subfolder of java.io.tmpdir, so results for
            // equally named inputs do not overwrite each other; the file keeps the input's name,
            // e.g. "/in/doc.p7m" becomes "<tmpdir>/<uuid>/doc.p7m". Nothing in this class deletes
            // the folder afterwards.
            Path tmpFolder = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            Files.createDirectories(tmpFolder);
            File f = new File(tmpFolder.toString(), Path.of(filePath).getFileName().toString());
            // An empty response body makes requireNonNull throw NullPointerException, which the
            // catch below turns into DecryptFileException like any HTTP or I/O error.
            Files.write(f.toPath(), Objects.requireNonNull(response.getBody()));
            return f.toPath();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DecryptFileException(e);
        }
    }

    /**
     * Uploads the file together with a profile name instead of certificate parts; the result is
     * stored in a temporary folder in the same way as in decryptFileUserSettings.
     */
    public Path decryptFileByProfile(String filePath, String profileName) throws DecryptFileException {
        log.info("Вызов Расширения СКЗИ для расшифрования файла");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            throw new DecryptFileException("Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("file", new FileSystemResource(new File(filePath)));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        String url = URL + portNumber + "/skzi/v2/decrypt-file-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, byte[].class);
            Path tmpFolder = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            Files.createDirectories(tmpFolder);
            File f = new File(tmpFolder.toString(), Path.of(filePath).getFileName().toString());
            Files.write(f.toPath(), Objects.requireNonNull(response.getBody()));
            return f.toPath();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DecryptFileException(e);
        }
    }

    /**
     * Unlike the multipart variants, this sends only paths as JSON: the data file and the two
     * configured certificate directories are named by their paths and the plugin reads them
     * itself, so none of them is checked for existence here.
     */
    public Path decryptFileSystemCerts(String filePath) throws DecryptFileException {
        log.info("Вызов Расширения СКЗИ для расшифрования файла");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            throw new DecryptFileException("Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        SignaturaSystemCertsPaths certsPaths = profileService.getSignaturaSystemCertsPaths();

        String personalCert = certsPaths.getPersonalCert();
        String publicCert = certsPaths.getPublicCert();

        // Only emptiness is checked; a path that is set but points nowhere is detected by the
        // plugin, not here.
        if (StringUtils.isEmpty(personalCert)) {
            throw new DecryptFileException("Файл персонального справочника сертификатов не указан в системных настройках.");
        }

        if (StringUtils.isEmpty(publicCert)) {
            throw new DecryptFileException("Файл локального справочника сертификатов не указан в системных настройках.");
        }

        // json-simple's JSONObject is a raw map, so put takes any values, and toString serialises
        // it to the JSON text sent as the body.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataFile", filePath);
        jsonObject.put("personalCert", personalCert);
        jsonObject.put("publicCert", publicCert);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> requestEntity =
                new HttpEntity<>(jsonObject.toString(), headers);
        String url = URL + portNumber + "/skzi/v2/decrypt-file-path";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, byte[].class);

            Path tmpFolder = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            Files.createDirectories(tmpFolder);
            File f = new File(tmpFolder.toString(), Path.of(filePath).getFileName().toString());
            Files.write(f.toPath(), Objects.requireNonNull(response.getBody()));
            return f.toPath();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DecryptFileException(e);
        }
    }

    /**
     * Path-based JSON request carrying only the profile name and the data file path; decryptFile
     * reaches it with the user's profile name and decryptFileSystemNew with the system one.
     */
    public Path decryptFileSystemByProfile(String filePath, String profileName) throws DecryptFileException {
        log.info("Вызов Расширения СКЗИ для расшифрования файла");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            throw new DecryptFileException("Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profileName", profileName);
        jsonObject.put("dataFile", filePath);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<String> requestEntity =
                new HttpEntity<>(jsonObject.toString(), headers);
        String url = URL + portNumber + "/skzi/v2/decrypt-file-path-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<byte[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, byte[].class);

            Path tmpFolder = Path.of(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            Files.createDirectories(tmpFolder);
            File f = new File(tmpFolder.toString(), Path.of(filePath).getFileName().toString());
            Files.write(f.toPath(), Objects.requireNonNull(response.getBody()));
            return f.toPath();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DecryptFileException(e);
        }
    }

    /**
     * Возврат списка сертификатов открытых ключей
     */
    public Result getSignatureUserCertificates(final String publicFileCode, final String personalFileCode) {
        // Lists certificates from two directories given by caller-supplied file codes rather than
        // from the current key; both codes must resolve through pullFile. The parameters come
        // public first, but the helper is called with the personal file first.
        String portNumber = pluginPort("10001");
        if (portNumber == null) return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");

        //Собирает файлы персонального и локального справочников и передает их обоих в плагин
        File personalCert = profileDBService.pullFile(personalFileCode);
        File publicCert = profileDBService.pullFile(publicFileCode);

        if (personalCert == null || publicCert == null)
            return new Result(1, "Сертификаты не найдены.");

        return getCertNamesByCerts(portNumber, personalCert, publicCert);
    }

    /**
     * Checks explicit file paths on the local disk before asking the plugin for the certificate
     * list, and the messages tell which file is missing.
     */
    public Result getCertificatesByPath(SignaturaSystemCertsPaths2 sysCertPaths) {
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        File personalCertFile = null;
        File publicCertFile = null;

        // A null path on either side leaves both files null, so a half-filled settings object is
        // rejected as a whole by the next check.
        if (sysCertPaths.getPublicFilePath() != null && sysCertPaths.getPersonalFilePath() != null) {
            personalCertFile = new File(sysCertPaths.getPersonalFilePath());
            publicCertFile = new File(sysCertPaths.getPublicFilePath());
        }

        if (personalCertFile == null || publicCertFile == null)
            return new Result(1, "Файлы справочников сертификатов СКАД Сигнатура не найдены.");

        // Both missing is tested first so it gets the combined message; e.g. when only the
        // personal file is missing, the first two branches are skipped and the personal directory
        // is reported.
        if (!personalCertFile.exists() && !publicCertFile.exists())
            return new Result(1, "Файлы справочников сертификатов СКАД Сигнатура не найдены.");
        else if (!publicCertFile.exists())
            return new Result(1, "Файл локального справочника СКАД Сигнатура не найден.");
        else if (!personalCertFile.exists())
            return new Result(1, "Файл персонального справочника СКАД Сигнатура не найден.");

        return getCertNamesByCerts(portNumber, personalCertFile, publicCertFile);
    }

    /**
     * Returns recipient names already saved in settings without calling the plugin, so no port
     * lookup is made. The source is the current key (profile or certificate field, depending on
     * its mode) or, without a key, the matching field of the system settings.
     */
    public Result getSavedUserCertificatesNamesOrSystem() {
        String recipientsCertsStr;
        KeyDto keyDto = getCurrentSKZIKey();
        if (keyDto != null) {
            if (keyDto.isUseSignatureProfile()) {
                recipientsCertsStr = keyDto.getRecipientsCertificatesByProfile();
            } else {
                recipientsCertsStr = keyDto.getRecipientCertificate(); //поле берется из профиля
            }
        } else {
            SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
            if (sys.isUseSignatureProfile()) {
                recipientsCertsStr = sys.getRecipientsCertificatesByProfile();
            } else {
                recipientsCertsStr = sys.getRecipientsCertificates();
            }
        }

        List<CertificateDto> certList = new ArrayList<>();
        if (!StringUtils.isEmpty(recipientsCertsStr)) {
            // split drops trailing empty strings, so "A;B;" gives two entries while ";A" keeps an
            // empty first entry; a null or empty string yields an empty list, still with code 0.
            String[] certsNamesArray = recipientsCertsStr.split(";");
            //здесь не нужно дополнительно делать запрос на получение подробной инфы о сертификате,
            //достаётся только имя сертификата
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
     * Lists certificates available to the current user using the same priority as signFile. In
     * system file mode it delegates to getCertificatesByPath, which repeats the port lookup and
     * also checks that the files exist.
     */
    public Result getUserCertificatesNamesOrSystem() {
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        //Сначала ищу сертификаты в профиле ползователя
        KeyDto keyDto = getCurrentSKZIKey();

        if (keyDto != null && keyDto.isUseSignatureProfile()) {
            if (StringUtils.isEmpty(keyDto.getSignatureProfileName())) {
                return new Result(1, "В настройках Адаптера к СКЗИ не указано имя профиля СКАД Сигнатура.");
            }
            return getCertNamesByProfile(portNumber, keyDto.getSignatureProfileName());
        }

        File personalCert = getCurrentSKZIPersonalCert();
        File publicCert = getCurrentSKZIPublicCert();
        if (personalCert == null || publicCert == null) {
            //Ничего не найдено в текущем профиле пользователя, изовать сертификаты установленные в системных настоиках
            log.info("Справочники сертификатов Сигнатура не настроены в профиле пользователя, поэтому" +
                    " будут использоны общие сертификты настроенные в разделе \"Настройки приложение\" - \"Системные\"");

            SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
            if (sys.isUseSignatureProfile()) {
                String profileName = sys.getSignatureProfileName();
                if (StringUtils.isEmpty(sys.getSignatureProfileName())) {
                    return new Result(1, "В системных настройках не указано имя профиля СКАД Сигнатура.");
                }
                return getCertNamesByProfile(portNumber, profileName);
            }
            // System paths may be null or empty: null is rejected by the null test in
            // getCertificatesByPath, an empty string by its exists() test, since new File("") does
            // not exist.
            SignaturaSystemCertsPaths2 sysCertPaths = new SignaturaSystemCertsPaths2(sys.getPersonalCert(), sys.getPublicCert());
            return getCertificatesByPath(sysCertPaths);
        }

        return getCertNamesByCerts(portNumber, personalCert, publicCert);

    }

    /**
     * Posts both certificate directories and reads a JSON array of CertificateDto. A missing body
     * becomes an empty list with code 0, and any failure becomes code 1 with a generic message,
     * the details going only to the log.
     */
    private Result getCertNamesByCerts(String portNumber, File personalCert, File publicCert) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("personalCert", new FileSystemResource(personalCert));
        body.add("publicCert", new FileSystemResource(publicCert));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);
        String url = URL + portNumber + "/skzi/v2/certificates";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<CertificateDto[]> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, CertificateDto[].class);
            CertificateDto[] certList = response.getBody();
            if (certList != null) {
                return new Result(0, null, Arrays.asList(certList));
            } else {
                return new Result(0, null, new ArrayList<CertificateDto>());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при получении списка сертификатов.");
        }
    }

    /**
     * profileName is passed on as given, with no emptiness check.
     */
    public Result getCertificatesByProfileName(String profileName) {
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }
        return getCertNamesByProfile(portNumber, profileName);
    }

    /**
     * GET request with the profile name as a query parameter; the empty-list and error mapping are
     * the same as in getCertNamesByCerts.
     */
    private Result getCertNamesByProfile(String portNumber, String profileName) {
        String url = URL + portNumber + "/skzi/v2/certificates-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("profileName", profileName);

        try {
            ResponseEntity<CertificateDto[]> response = restTemplate.getForEntity(builder.build().toUriString(),
                    CertificateDto[].class);
            CertificateDto[] certList = response.getBody();
            if (certList != null) {
                return new Result(0, null, Arrays.asList(certList));
            } else {
                return new Result(0, null, new ArrayList<CertificateDto>());
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при получении списка сертификатов.");
        }
    }

    /**
     * Информация о личном сертификате пользователя.
     */
    public Result getMyUserCertificateOrSystem() {
        // Same priority as signFile, ending in either the profile-name or the certificate-file
        // request for the user's own certificate.
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        //Сначала ищу сертификаты в профиле ползователя
        KeyDto keyDto = getCurrentSKZIKey();
        if (keyDto != null && keyDto.isUseSignatureProfile()) {
            if (StringUtils.isEmpty(keyDto.getSignatureProfileName())) {
                return new Result(1, "В настройках Адаптера к СКЗИ не указано имя профиля СКАД Сигнатура.");
            }
            return getMyCertByProfile(portNumber, keyDto.getSignatureProfileName());
        }

        File personalCert = getCurrentSKZIPersonalCert();
        File publicCert = getCurrentSKZIPublicCert();
        if (personalCert == null || publicCert == null) {
            //Ничего не найдено в текущем профиле пользователя, изовать сертификаты установленные в системных настоиках
            log.info("Справочники сертификатов Сигнатура не настроены в профиле пользователя, поэтому" +
                    " будут использоны общие сертификты настроенные в разделе \"Настройки приложение\" - \"Системные\"");

            SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
            if (sys.isUseSignatureProfile()) {
                String profileName = sys.getSignatureProfileName();
                if (StringUtils.isEmpty(sys.getSignatureProfileName())) {
                    return new Result(1, "В системных настройках не указано имя профиля СКАД Сигнатура.");
                }
                return getMyCertByProfile(portNumber, profileName);
            }

            // Both empty is tested first; e.g. a set public path with an empty personal path
            // reaches the third branch. Paths that are set are not checked on disk before the
            // call.
            if (StringUtils.isEmpty(sys.getPersonalCert()) && StringUtils.isEmpty(sys.getPublicCert())) {
                return new Result(1, "Сертификаты не указаны в системных настройках.");
            } else if (StringUtils.isEmpty(sys.getPublicCert())) {
                return new Result(1, "Локальный справочник сертификатов не указан в системных настройках.");
            } else if (StringUtils.isEmpty(sys.getPersonalCert())) {
                return new Result(1, "Персональный справочник сертификатов не указан в системных настройках.");
            } else {
                return getMyCertByFiles(portNumber, new File(sys.getPersonalCert()), new File(sys.getPublicCert()));
            }
        }

        return getMyCertByFiles(portNumber, personalCert, publicCert);
    }

    /**
     * The plugin's single CertificateDto becomes the Result payload; with an empty body the
     * payload is null and the code is still 0. A received certificate is logged through its
     * toString.
     */
    private Result getMyCertByFiles(String portNumber, File personalCert, File publicCert) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("personalCert", new FileSystemResource(personalCert));
        body.add("publicCert", new FileSystemResource(publicCert));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);
        String url = URL + portNumber + "/skzi/v2/my-certificate";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            ResponseEntity<CertificateDto> response = restTemplate.postForEntity(builder.toUriString(),
                    requestEntity, CertificateDto.class);
            CertificateDto myCert = response.getBody();
            if (myCert != null) {
                log.info("Получена информация о личном сертификате");
                log.info(myCert.toString());
            }

            return new Result(0, null, myCert);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при получении списка сертификатов.");
        }

    }

    /**
     * Profile-name counterpart of getMyCertByFiles, sending the name as a query parameter on a GET
     * with the same logging and error mapping.
     */
    private Result getMyCertByProfile(String portNumber, String profileName) {
        String url = URL + portNumber + "/skzi/v2/my-certificate-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("profileName", profileName);

        try {
            ResponseEntity<CertificateDto> response = restTemplate.getForEntity(builder.build().toUriString(),
                    CertificateDto.class);
            CertificateDto myCert = response.getBody();
            if (myCert != null) {
                log.info("Получена информация о личном сертификате");
                log.info(myCert.toString());
            }

            return new Result(0, null, myCert);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при получении списка сертификатов.");
        }
    }

    /**
     * Проверка ЭП сообщения
     */
    public Result checkSig(String fileData, String fileSign, boolean isDaemon) {
        // isDaemon skips the user profile entirely and uses only system settings. With a key
        // present there is no fallback: profile-name mode without a name, or certificate files
        // that do not resolve, return code 1.
        if (isDaemon) {
            return checkSigSystemSettings(fileData, fileSign);
        }
        KeyDto keyDto = getCurrentSKZIKey();
        if (keyDto != null) {
            log.info(keyDto.toString());
            if (keyDto.isUseSignatureProfile()) {
                if (StringUtils.isEmpty(keyDto.getSignatureProfileName())) {
                    return new Result(1, "В настройках Адаптера к СКЗИ не указано имя профиля СКАД Сигнатура.");
                }
                return checkSigByProfile(keyDto.getSignatureProfileName(), fileData, fileSign);
            }

            File personalCert = getCurrentSKZIPersonalCert();
            File publicCert = getCurrentSKZIPublicCert();

            if (personalCert == null || publicCert == null) {
                return new Result(1, "Справочники сертификатов текущего профиля не найдены.");
            }
            return checkSigByCerts(personalCert, publicCert, fileData, fileSign);
        }
        return checkSigSystemSettings(fileData, fileSign);
    }

    /**
     * The profile name has priority over file paths; the paths are checked only for emptiness, not
     * for existence.
     */
    private Result checkSigSystemSettings(String fileData, String fileSign) {
        SignaturaSystemCertsPaths sys = profileService.getSignaturaSystemCertsPaths();
        if (sys.isUseSignatureProfile()) {
            String profileName = sys.getSignatureProfileName();
            if (StringUtils.isEmpty(sys.getSignatureProfileName())) {
                return new Result(1, "В системных настройках не указано имя профиля СКАД Сигнатура.");
            }
            return checkSigByProfile(profileName, fileData, fileSign);
        }

        if (StringUtils.isEmpty(sys.getPersonalCert()) || StringUtils.isEmpty(sys.getPublicCert())) {
            return new Result(1, "Файлы справочников сертификатов не указаны в системных настройках.");
        }

        File personalCert = new File(sys.getPersonalCert());
        File publicCert = new File(sys.getPublicCert());

        return checkSigByCerts(personalCert, publicCert, fileData, fileSign);
    }

    private Result checkSigByCerts(File personalCert, File publicCert, String fileData, String fileSign) {
        log.info("Вызов Расширения СКЗИ для проверки электронно-цифровой подписи");
        // The port is looked up here rather than in checkSig, because this and checkSigByProfile
        // are the two points where every signature check ends.
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("personalCert", new FileSystemResource(personalCert)); // которым подписан
        body.add("publicCert", new FileSystemResource(publicCert)); // доверенный
        // fileData and fileSign are local path strings; FileSystemResource(String) uploads their
        // contents, so both must exist and be readable where this code runs.
        body.add("fileData", new FileSystemResource(fileData));
        body.add("fileSign", new FileSystemResource(fileSign));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        String url = URL + portNumber + "/skzi/v2/check-signature";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            // The plugin's Result body is returned unchanged; any failure, including an error
            // status, is mapped to code 1.
            return restTemplate.postForObject(
                    builder.toUriString(),
                    requestEntity, Result.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при вызове плагина");
        }
    }

    private Result checkSigByProfile(String profileName, String fileData, String fileSign) {
        log.info("Вызов Расширения СКЗИ для проверки электронно-цифровой подписи");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("profileName", profileName);
        body.add("fileData", new FileSystemResource(fileData));
        body.add("fileSign", new FileSystemResource(fileSign));

        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        String url = URL + portNumber + "/skzi/v2/check-signature-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            // Same call and error mapping as checkSigByCerts, but with the profile name in place
            // of the certificate parts.
            return restTemplate.postForObject(
                    builder.toUriString(),
                    requestEntity, Result.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при вызове плагина");
        }
    }

    /**
     * Passes the file path as a query parameter, and exceptions from the GET are not caught here.
     */
    public Result canonicalize(String file) {
        log.info("Вызов Расширения СКЗИ для каноникализации xml");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения СКЗИ. Возможно расширение не установлено!");
        }
        log.info("SKZI port number = " + portNumber);

        String url = URL + portNumber + "/skzi/v2/canonicalize";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url).queryParam("file", file);
        // build().encode() percent-encodes the path, and the URI overload of getForObject is used,
        // so no further template expansion or encoding happens before the request.
        return restTemplate.getForObject(builder.build().encode().toUri(), Result.class);
    }

    /**
     * Asks the plugin whether the given certificate directories are usable. The paths travel as
     * JSON strings, so only emptiness is checked here; a null certsPaths is tested after the port,
     * so a missing plugin is reported first.
     */
    public Result signaturaInitCheckCert(final SignaturaSystemCertsPaths certsPaths) {
        log.info("Вызов расширения \"Адаптер к СКЗИ\" для проверки доступности сертификатов");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения \"Адаптер к СКЗИ\". Возможно расширение не установлено!");
        }
        if (certsPaths == null) {
            return new Result(1, "Сертификаты не найдены.");
        }
        if (StringUtils.isEmpty(certsPaths.getPersonalCert())) {
            return new Result(1, "Файл персонального сертификата не указан.");
        }
        if (StringUtils.isEmpty(certsPaths.getPublicCert())) {
            return new Result(1, "Файл локального справочника сертификатов не указан.");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("personalCert", certsPaths.getPersonalCert());
        jsonObject.put("publicCert", certsPaths.getPublicCert());

        HttpEntity<String> requestEntity =
                new HttpEntity<> (jsonObject.toString(), headers);

        String url = URL + portNumber + "/skzi/v2/signatura-init-check-cert";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);

        try {
            return restTemplate.postForObject(
                    builder.toUriString(),
                    requestEntity, Result.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при обращении к расширению \"Адаптер к СКЗИ\". " +
                    "Активируйте расширение.");
        }
    }

    /**
     * profileName is sent as a query parameter, while the JSON body is the empty object "{}" and
     * the content type stays JSON. Any failure is turned into code 1 with a hint to activate the
     * plugin.
     */
    public Result signaturaInitCheckByProfile(String profileName) {
        log.info("Вызов расширения \"Адаптер к СКЗИ\" для проверки доступности сертификатов");
        String portNumber = pluginPort("10001");
        if (portNumber == null) {
            return new Result(1, "Неизвестен порт расширения \"Адаптер к СКЗИ\". Возможно расширение не установлено!");
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        JSONObject jsonObject = new JSONObject();

        HttpEntity<String> requestEntity =
                new HttpEntity<> (jsonObject.toString(), headers);

        String url = URL + portNumber + "/skzi/v2/signatura-init-check-by-profile";
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
        builder.queryParam("profileName", profileName);

        try {
            return restTemplate.postForObject(
                    builder.build().toUriString(),
                    requestEntity, Result.class);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new Result(1, "Ошибка при обращении к расширению \"Адаптер к СКЗИ\". " +
                    "Активируйте расширение.");
        }
    }

}
