package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.update.nsi.RefNsi;

/**
 * Local update operations. Every method returns a Result except lastDateUpdate, which returns
 * text, and the two file calls, which return a ResponseEntity.
 */
public interface UpdateService {

    Result downloadFile(String id, String userId, String tmp);

    String lastDateUpdate();

    Result downloadFileDelta(String id, String userId, String tmp);

    Result deltaLocalFiles();

    Result getPluginLocalUpdate(String pluginName);

    Result getPathLocal();

    /**
     * isDelta is passed as text, not as a boolean.
     */
    Result downloadFilePlugin(String pluginName, String versionId, String userId, String isDelta, String pattern);

    Result checkUpdateCenter();

    Result deletePluginArh(String id, String plugin);

    Result pluginInstall(String plugin, String datefile);

    Result pluginReadme(String pluginName, String pathFile, String lang);

    ResponseEntity<Object> downloadReleaseDelta(String pluginName, String versionId, String userId);

    Result preloadPluginInfo(MultipartFile file);

    Result preloadPluginComponent(MultipartFile file);

    /**
     * check is passed as text.
     */
    Result downloadMetadata(String idRef, String userId, String tmp, String check);

    Result deleteMetadata(String idRef, String userId);

    Result loadUpdateXML();

    Result metadataDir(String plugin);

    Result pluginDir(String plugin);

    Result shellDocs();

    Result localNsi();

    Result shellDocsDelete(String fileName);

    ResponseEntity<Object> unloadDocShell(String fileName);

    Result downloadNsi(List<RefNsi> idRef);

    Result deleteNsi(List<RefNsi> idList, String userId);

    Result preloadNsi(MultipartFile file);

    Result chapterNsi(String lang);

    Result deleteChapterNsi(List<String> idList);

    Result preloadOverWriteNsi(String idRef);

}
