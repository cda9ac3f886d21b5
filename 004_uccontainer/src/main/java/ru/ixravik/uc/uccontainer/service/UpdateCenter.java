/*
 * Declares the update-center operations. They cover checking plugins for a readme, refreshing and
 * reading update information, downloading plugin, shell, metadata and classifier updates, browsing
 * classifiers and their versions, and uploading components and classifiers. Most methods report
 * their outcome as a Result. The ones returning ResponseEntity hand content straight back to an
 * HTTP response, and downloadDailyRef returns a filesystem Path.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;

public interface UpdateCenter {


    /**
     * Three overloads locate the plugin by name, by Path or by File and answer the same question.
     */
    boolean hasReadme(String pluginName);

    boolean hasReadme(Path pluginDirectory);

    boolean hasReadme(File pluginDirectory);

    Result refreshUpdateInfo();

    Result readUpdateInfo();

    Result getShellUpdateDto();

    Result getClassifierUpdateDto();

    Result deleteClassifier(List<String> classifierId);

    ResponseEntity<Object> getClassifier(String refUid);

    Result getClassifierList();

    /**
     * Download methods take the archive name together with md5 and checksum strings for verifying
     * it; the plugin variant also takes the plugin name and an update type.
     */
    Result downloadPluginUpdate(String archive, String md5, String checksum, String pluginName, String updateType);

    Result downloadShellUpdate(String archive, String md5, String checksum);

    Result downloadClassifierList(List<RefNsi> idRef);

    Result downloadPluginMetadataUpdate(String archive, String md5, String checksum, String pluginName);

    Result getClassifierVersionList(String refUid);

    Result deleteClassifierVersion(List<RefNsi> idList);

    /**
     * Filters update files by reference name, version date range, file name and time range, all
     * passed as strings.
     */
    Result getClassifierUpdateFileList(String refName, String fromDateVersion, String toDateVersion, String fileName, String fromTime, String toTime);

    ResponseEntity<Object> getClassifierByVersion(String hash, String versionid);

    Result uploadClassifier(MultipartFile file) throws IOException;

    Result getClassifierVersionInfo(String versionid, String userId);

    ResponseEntity<Object> getClassifierContentByVersion(String refId, String versionId, String id);

    /**
     * Takes a token and a calendar date and returns the path of the fetched reference data.
     */
    Path downloadDailyRef(String token,LocalDate date);

    Result getPluginUpdateDto();

    Result uploadComponent(MultipartFile file);

    Result getReadmeContent(String pluginName, String version,String lang);

    Result ovewriteRef(String refList);

    Result metadataFileList(String topic);
}
