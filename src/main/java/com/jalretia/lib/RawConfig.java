/*
 * Loads and saves a map of strings to strings using Java object serialization, kept in a single
 * file. readConfig deserializes that file if it exists and otherwise starts from an empty map.
 * write serializes the map to a side file and then renames it onto the live path. getConfigMap
 * hands out the live map, so edits made through it are what write later saves.
 */
package com.jalretia.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class RawConfig
{
  /**
   * Both files are in the directory that the jalretia.config.dir system property names, by default
   * /opt/zimbra/conf/jalretia. The new file is written beside the live one, so the rename stays
   * within one directory.
   */
  private static final String sConfigDir = System.getProperty("jalretia.config.dir", "/opt/zimbra/conf/jalretia");
  private static final File sConfigPath = new File(sConfigDir, "config");
  private static final File sNewConfigPath = new File(sConfigDir, "config.new");

  private final HashMap<String, String> mConfigMap;

  public HashMap<String, String> getConfigMap()
  {
    return mConfigMap;
  }

  RawConfig(
    HashMap<String, String> rConfigMap
  ) throws IOException, ClassNotFoundException
  {
    mConfigMap = rConfigMap;
  }

  public static RawConfig readConfig()
    throws IOException, ClassNotFoundException
  {
    if (sConfigPath.exists()) {
      try (FileInputStream fileInStream = new FileInputStream(sConfigPath);
           ObjectInputStream inStream = new ObjectInputStream(fileInStream)) {
        // At runtime only the HashMap class is checked. Key and value types are not, so a mismatch
        // shows up only when the entries are used.
        HashMap<String, String> map = (HashMap<String, String>) inStream.readObject();
        return new RawConfig(map);
      }
    } else {
      // A missing file yields an empty configuration. Nothing is created on disk until write is
      // called.
      return new RawConfig(new HashMap<>());
    }
  }

  public void write() throws IOException
  {
    File directory = sConfigPath.getParentFile();
    if (!directory.exists()) {
      // mkdirs also creates any missing parent directories. A false result means the directory
      // could not be created.
      boolean res = directory.mkdirs();
      if (!res) {
        throw new IOException("Unable to create " + directory.getAbsolutePath());
      }
    }

    FileOutputStream fileOutStream = new FileOutputStream(sNewConfigPath);
    ObjectOutputStream outStream = new ObjectOutputStream(fileOutStream);
    outStream.writeObject(this.mConfigMap);
    outStream.close();
    fileOutStream.close();
    // Moves the fully written new file onto the live name, so the live path only ever holds a
    // complete map.
    sNewConfigPath.renameTo(sConfigPath);
  }
}
