/*
 * Finds the jar or classes directory that holds this class, and reads the manifest of a zip
 * archive.
 */
package com.jalretia.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The jar this code was loaded from, its manifest, and the hex form of digests.
 */
public class JarUtils {
  public static File getCurrentJar() throws URISyntaxException {
    return new File(JarUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  public static Manifest getManifest(ZipFile zipFile) throws IOException {
    ZipEntry entry = zipFile.getEntry(JarFile.MANIFEST_NAME);
    // An archive with no manifest entry gives an empty Manifest instead of null, so callers can
    // read attributes without a null check.
    if (entry == null) {
      return new Manifest();
    }
    try (InputStream inputStream = zipFile.getInputStream(entry)) {
      return new Manifest(inputStream);
    }
  }
}
