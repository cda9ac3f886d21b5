/*
 * Contract for application-level operations: checking directories, starting and shutting down
 * plugins, updating the client from an upload or a ZIP, returning the readme, reporting version
 * and update state, stopping or restarting, and managing a restart task. Only signatures are
 * given, so side effects and call order rest on the implementation.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.nio.file.Path;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.VersionDateDto;

public interface AppService {

    void checkDirectoriesStructure();

    void cleanPluginsTmpDir();

    void startPlugins(Long operId);

    Result updateUniClient(MultipartFile multipartFile);

    Result updateUniClientFromZIP(MultipartFile multipartFile);
    /**
     * This overload takes a ZIP already on disk, while the one above takes an uploaded multipart
     * file.
     */
    Result updateUniClientFromZIP(File file);

    Result checkDirectoryAccess(String dir);

    void shutdownAllPlugins();

    ResponseEntity<Object> getReadMe();

    String getReadMeText();

    void cleanUpdateDir();

    String updateInfo();

    VersionDateDto versionUpdate();

    void stop();

    void restart();

    void refreshAutoupdateTask();

    String version();

    boolean isRestartTask();

    void createRestartTask(Path binDir);

    boolean isUpdating();
}
