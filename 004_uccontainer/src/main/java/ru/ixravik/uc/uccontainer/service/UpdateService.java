/*
 * Declares the local update operations behind the update center. They cover downloading full and
 * delta archives, shell files and plugin archives, each checked against md5 and checksum strings,
 * and installing or deleting plugin archives and metadata. They also handle reading plugin
 * readmes, managing shell documents, and loading, preloading, overwriting and deleting reference
 * (NSI) data and its chapters. Results come back as Result, except the ResponseEntity methods,
 * which stream content, and lastDateUpdate, which returns a string.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;

public interface UpdateService {

    Result downloadFile(String archive, String md5, String checksum);

    String lastDateUpdate();

    Result downloadFileDelta(String archive, String md5, String checksum);

    Result deltaLocalFiles();

    Result getPluginLocalUpdate(String pluginName);

    Result getPathLocal();

    Result downloadFilePlugin(String archive, String md5, String checksum, String pluginName, String updateType);

    Result checkUpdateCenter();

    Result deletePluginArh(String archive, String pluginName);

    Result pluginInstall(String archive, String pluginName);

    Result pluginReadme(String pluginName, String pathFile, String lang);

    /**
     * Returns content directly as an HTTP response rather than wrapping it in a Result.
     */
    ResponseEntity<Object> downloadReleaseDelta(String archive, String md5, String checksum);

    Result preloadPluginInfo(MultipartFile file);

    Result preloadPluginComponent(MultipartFile file);

    Result downloadMetadata(String archive, String md5, String checksum, String pluginName);

    Result deleteMetadata(String archive, String pluginName);

    Result loadUpdateXML();

    Result metadataDir(String plugin);

    Result pluginDir(String plugin);

    Result shellDocs();

    Result localNsi();

    Result shellDocsDelete(String fileName);

    ResponseEntity<Object> unloadDocShell(String fileName);

    Result downloadNsi(List<RefNsi> idRef);

    /**
     * Deletion takes the reference entries plus the id of the user performing it.
     */
    Result deleteNsi(List<RefNsi> idList, String userId);

    Result preloadNsi(MultipartFile file);

    Result chapterNsi(String lang);

    Result deleteChapterNsi(List<String> idList);

    Result preloadOverWriteNsi(String idRef);

}
