/*
 * Opens a JAR file and returns the main attributes of its manifest. It throws IOException when no
 * manifest is found, and the try block closes both streams whether reading succeeds or fails.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public final class ManifestInfo {

    private ManifestInfo() {
        throw new IllegalStateException("Utility class");
    }

    public static Attributes readAttributes(final String jarFilePath) throws IOException {
        try (FileInputStream fis = new FileInputStream(jarFilePath);
             JarInputStream jarInputStream = new JarInputStream(fis)) {
            Manifest mf = jarInputStream.getManifest();
            if (mf == null) {
                throw new IOException("No manifest found in " + jarFilePath);
            }
            return mf.getMainAttributes();
        }
    }
}
