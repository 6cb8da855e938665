/*
 * Works out the classpath entries through the Lazy base and logs them to a file under target. When
 * java.class.path holds several entries they are used as they are. When it holds one, that entry
 * is opened as a jar, and the space-separated Class-Path attribute of its manifest supplies the
 * entries.
 */
package com.jalretia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

public class ClasspathEntriesFromManifest extends Lazy<List<String>> {

  public static PrintWriter logWriter = MavenClassLoaderUtils.getFileWriter("target/classpath-integration-tests.txt");
  public static ClasspathEntriesFromManifest instance = new ClasspathEntriesFromManifest();

  /**
   * Any failure, including a jar without a manifest, is logged and rethrown as a RuntimeException
   * naming the jar.
   */
  private static String getClasspathEntriesFromManifest(String jarFile) {
    try (FileInputStream fileStream = new FileInputStream(jarFile);
        JarInputStream jarStream = new JarInputStream(fileStream)) {
      Manifest mf = jarStream.getManifest();
      Attributes attrs = mf.getMainAttributes();
      return attrs.getValue("Class-Path");
    } catch (Exception e) {
      final String msg = "Error reading manifest from jar " + jarFile;
      logWriter.println(msg);
      throw new RuntimeException(msg,
          e);
    }

  }

  private ClasspathEntriesFromManifest() {
    super(
        () -> {
          logWriter.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
          logWriter.println("java.class.path");

          final String classpathString = System.getProperty("java.class.path");
          logWriter.println(classpathString);
          final String[] classpathEntries = classpathString.split(File.pathSeparator);
          // Example: the manifest entry file:/opt/a.jar becomes /opt/a.jar, because the five
          // characters of "file:" are dropped and the slash is kept.
          List<String> entries = classpathEntries.length == 1 ? Arrays
              .stream(getClasspathEntriesFromManifest(classpathString).split(" "))
              .map(str -> str.startsWith("file:/") ? str.substring(5, str.length()) : str)
              .collect(Collectors.toList()) : Arrays
              .asList(classpathEntries);
          logWriter.println("classpath integration tests");
          logWriter.println(String.join("\n", entries));
          logWriter.flush();
          return entries;
        }
    );
  }
}
