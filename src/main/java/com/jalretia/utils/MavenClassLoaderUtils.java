package com.jalretia.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Helpers of the integration-test class loaders: paths as URLs, the jars of a directory, system
 * properties and the log files they write.
 */
public class MavenClassLoaderUtils
{
  /**
   * The parent directories are created; a file that cannot be opened makes the writer discard
   * what is written.
   */
  public static PrintWriter getFileWriter(String path)
  {
    try
    {
      File file = new File(path);
      if (file.getParentFile() != null)
      {
        file.getParentFile().mkdirs();
      }
      return new PrintWriter(new FileWriter(file, true), true);
    }
    catch (IOException e)
    {
      return new PrintWriter(java.io.OutputStream.nullOutputStream());
    }
  }

  public static List<String> concat(List<String> first, List<String> second)
  {
    List<String> list = new ArrayList<>(first);
    list.addAll(second);
    return list;
  }

  public static Predicate<String> contains(String text)
  {
    return entry -> entry.contains(text);
  }

  public static String systemProperty(String key, String defaultValue)
  {
    return System.getProperty(key, defaultValue);
  }

  /**
   * Throws IllegalStateException when the property is not set.
   */
  public static String mandatorySystemProperty(String key)
  {
    String value = System.getProperty(key);
    if (value == null)
    {
      throw new IllegalStateException("System property " + key + " is not set");
    }
    return value;
  }

  public static URL toUrl(String path)
  {
    try
    {
      return new File(path).toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The jar files directly in the directory, in name order; none when it does not exist.
   */
  public static List<URL> explodeDirectory(String directory)
  {
    List<URL> urls = new ArrayList<>();
    File[] files = new File(directory).listFiles((dir, name) -> name.endsWith(".jar"));
    if (files == null)
    {
      return urls;
    }
    Arrays.sort(files);
    for (File file : files)
    {
      urls.add(toUrl(file.getPath()));
    }
    return urls;
  }
}
