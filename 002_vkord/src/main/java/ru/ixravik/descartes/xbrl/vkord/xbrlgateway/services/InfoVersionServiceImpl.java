/*
 * Lists the main application and its bundled ru.ixravik libraries with versions, read from Maven
 * metadata packed in the running jar. getVersionLibs opens the jar holding this class, reads its
 * own META-INF/maven pom.xml and pom.properties for the first entry, then takes artifactIds of POM
 * dependencies whose groupId contains ru.ixravik. Nested .jar entries whose name matches one of
 * those ids are copied to temp files and read the same way. The outer JarFile is shared by all
 * helpers and must stay open until the last nested jar is copied.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version.Dependency;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version.PomXmlModel;
import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version.VersionModel;

@Slf4j
@Service
public class InfoVersionServiceImpl implements InfoVersionService {

    @Override
    public List<VersionModel> getVersionLibs() throws URISyntaxException, IOException {
        String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().toString(); // путь до jar
        // The location must contain '/' and '!': for jar:file:/srv/app.jar!/inner/ this gives
        // /srv/app.jar. Without '!', indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String jarMainPath = path.substring(path.indexOf("/"), path.indexOf("!"));
        log.debug("path {}", path);
        List<VersionModel> versionModels = new ArrayList<>();
        List<JarEntry> jarEntries = new ArrayList<>(); // список файлов в корне jar

        try (JarFile jar = new JarFile(jarMainPath)) {
            Enumeration<JarEntry> entries = jar.entries(); //gives ALL entries in jar

            // Copied into a list because the Enumeration can be walked once, while the entries are
            // scanned three times: for pom.xml, for pom.properties and for nested jars.
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement(); // добавление всех элементов в коллекцию
                jarEntries.add(jarEntry);
            }

            // извлечение инфо об основной (текущей) либе
            PomXmlModel pomMain = fillVersionModelMain(jarEntries, jar, versionModels);

            // получение любых зависимостей ru.ixravik.... (все библиотеки ценд)
            List<String> libsNeedArtifactId = pomMain.getDependencies().getDependencyList().stream()
                    .filter(dependency -> dependency.getGroupId().contains("ru.ixravik"))
                    .map(Dependency::getArtifactId)
                    .collect(Collectors.toList());

            // получение списка вложенных jar библиотек ценд
            List<JarEntry> jarsEntry = jarEntries.stream()
                    .filter(jarEntry -> !jarEntry.isDirectory())
                    .filter(jarEntry -> jarEntry.getName().endsWith(".jar")) // берем только jar-файлы
                    .filter(jarEntry -> jarEntry.getName().lastIndexOf("-") > jarEntry.getName().lastIndexOf("/"))
                    .filter(jarEntry -> libsNeedArtifactId.contains(jarEntry.getName().substring(jarEntry.getName().lastIndexOf("/") + 1, jarEntry.getName().lastIndexOf("-")))) // взять из названия файла часть между последним "/" и последним "-" (например, referencebooks из referencebooks-0.0.1.jar) и проверить на наличие в списке зависимостей
                    .collect(Collectors.toList());

            // получение данных по каждой либе ценд, которая входит в жар
            versionModels.addAll(getVersionModelForLib(jarsEntry, jar));
        }
        // Main application first, then nested libraries in jar entry order.
        return versionModels;
    }

    // общий метод для получения версии либы
    private String getVersion(InputStream propStream) throws IOException {
        // Returns null when pom.properties has no version key; that null is stored in VersionModel
        // as is.
        var properties = new Properties();
        properties.load(propStream);
        return properties.getProperty("version");
    }

    // метод для получения нужного InputStream
    private InputStream getInputStreamPomXmlOrProperties(List<JarEntry> entryList, JarFile jar, String postfix) throws IOException {
        // Takes the first entry under META-INF/maven whose name ends with postfix, in jar order;
        // when none exists, get(0) throws IndexOutOfBoundsException and getVersionLibs fails.
        List<JarEntry> collect = entryList.stream()
                .filter(jarEntry -> jarEntry.getName().startsWith("META-INF/maven") && jarEntry.getName().endsWith(postfix))
                .collect(Collectors.toList());
        return jar.getInputStream(collect.get(0));
    }

// метод для маппинка из xml в pojo
    private PomXmlModel mapXmlToObject(InputStream xmlInputStream) throws IOException {
        var xmlMapper = new XmlMapper();
        // Turned off so POM elements without a field here, such as build or parent, are skipped
        // instead of failing the read.
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return xmlMapper.readValue(xmlInputStream, PomXmlModel.class);
    }

    //общий метод для заполнения модели
    private void fillVersionModel(VersionModel versionModel, PomXmlModel pomXmlModel) {
        // organization is optional in a POM; without it the model's organization stays null.
        if (pomXmlModel.getOrganization() != null) {
            versionModel.setOrganization(pomXmlModel.getOrganization().getName());
        }
        versionModel.setName(pomXmlModel.getArtifactId());
        versionModel.setRusName(pomXmlModel.getDescription());
    }

    // для получения данных о зависимости жара
    private List<VersionModel> getVersionModelForLib(List<JarEntry> jarsEntry, JarFile jar) throws IOException {
        // Each nested jar is copied to a temp file because JarFile opens only files on disk, not
        // an entry inside another jar.
        List<VersionModel> models = new ArrayList<>();
        for (JarEntry jarEntry : jarsEntry) {
            Path tempPath = Files.createTempFile("nested-jar", ".tmp");
            try {
            Files.copy(jar.getInputStream(jarEntry), tempPath, StandardCopyOption.REPLACE_EXISTING);
            VersionModel modelLib = new VersionModel();
            boolean isPomExecute = false;
            boolean isPropExecute = false;
            try (JarFile nestedJar = new JarFile(tempPath.toFile())) {
                Enumeration<JarEntry> entriesNested = nestedJar.entries();
                // Stops once both files were read; a second matching entry seen before the other
                // file is found is read again and overwrites the earlier values.
                while (entriesNested.hasMoreElements() && (!isPomExecute || !isPropExecute)) {
                    JarEntry jarEntryNested = entriesNested.nextElement();

                    // contains, not equals, so any entry path holding pom.xml matches, for example
                    // META-INF/maven/g/a/pom.xml.
                    if (jarEntryNested.getName().contains("pom.xml")) {
                        PomXmlModel pomLib = mapXmlToObject(nestedJar.getInputStream(jarEntryNested));
                        fillVersionModel(modelLib, pomLib);
                        isPomExecute = true;
                    }

                    if (jarEntryNested.getName().contains("pom.properties")) {
                        String versionLib = getVersion(nestedJar.getInputStream(jarEntryNested));
                        modelLib.setVersion(versionLib);
                        isPropExecute = true;
                    }
                }
            }
            // Added even if neither file was found, leaving its fields null.
            models.add(modelLib);
            } finally {
                // Runs even when copying or parsing fails, so temp files do not pile up; the
                // exception still propagates.
                Files.deleteIfExists(tempPath);
            }
        }
        return models;
    }

    // метод извлечения инфо об основной библиотеки
    private PomXmlModel fillVersionModelMain(List<JarEntry> jarEntries, JarFile jar, List<VersionModel> versionModels) throws IOException {
        // получение инфо о основном модуле через pom.xml и pom.properties
        InputStream pomMainStream = getInputStreamPomXmlOrProperties(jarEntries, jar, "pom.xml");
        PomXmlModel pomMain = mapXmlToObject(pomMainStream);
        InputStream propMainStream = getInputStreamPomXmlOrProperties(jarEntries, jar, "pom.properties");

        // заполнение инфо об основной либе
        VersionModel versionModel = new VersionModel();
        fillVersionModel(versionModel, pomMain);
        String version = getVersion(propMainStream);
        versionModel.setVersion(version);
        versionModels.add(versionModel);
        // Returned so getVersionLibs can read its dependencies; the main POM must declare a
        // dependencies block, since that read has no null check.
        return pomMain;
    }
}
