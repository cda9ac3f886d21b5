package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.services;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import ru.ixravik.descartes.xbrl.vkord.xbrlgateway.models.version.VersionModel;

public interface InfoVersionService {
    /**
     * The main application comes first, followed by each nested ru.ixravik library found in its jar.
     */
    List<VersionModel> getVersionLibs() throws URISyntaxException, IOException;
}
