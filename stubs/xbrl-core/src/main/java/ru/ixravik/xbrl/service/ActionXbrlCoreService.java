/* Stand-in for the maker's XBRL core library (ru.ixravik.xbrl), written from its callers in 003_conveyor. */
package ru.ixravik.xbrl.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Date;

import ru.ixravik.xbrl.model.Result;

public final class ActionXbrlCoreService {
    private static final ActionXbrlCoreService INSTANCE = new ActionXbrlCoreService();

    public static ActionXbrlCoreService getInstance() {
        return INSTANCE;
    }

    public void unpackingKernelFromJar(String dir) throws IOException, URISyntaxException {
        throw new UnsupportedOperationException("not yet");
    }

    public void unpackingKernelFromProject(String dir) throws IOException, URISyntaxException {
        throw new UnsupportedOperationException("not yet");
    }

    public Result xbrlCoreStart(String url) {
        throw new UnsupportedOperationException("not yet");
    }

    public Result stopXbrlCore() {
        throw new UnsupportedOperationException("not yet");
    }

    public Result download(String id, String ext) {
        throw new UnsupportedOperationException("not yet");
    }

    public Result upload(InputStream content, Date reportDate) throws IOException {
        throw new UnsupportedOperationException("not yet");
    }

    public Result upload(File content, Date reportDate) {
        throw new UnsupportedOperationException("not yet");
    }
}
