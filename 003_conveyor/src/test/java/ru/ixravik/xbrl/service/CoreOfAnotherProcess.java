package ru.ixravik.xbrl.service;

import java.io.IOException;
import java.nio.file.Path;

import ru.ixravik.xbrl.model.XbrlDocument;

/** An XBRL core served in the test's JVM but not started through the library, as one that another process started. */
public final class CoreOfAnotherProcess {
    private final XbrlCoreServer server;

    public CoreOfAnotherProcess(Path home, int port) throws IOException {
        server = new XbrlCoreServer(home, "other");
        server.start(port);
    }

    public XbrlDocument find(String id) {
        return server.find(id);
    }

    public void stop() {
        server.stop();
    }
}
