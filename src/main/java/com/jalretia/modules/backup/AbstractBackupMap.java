/*
 * Loads the map at construction when its file exists. It first tries Java deserialization and, if
 * that throws for any reason, re-reads the file as text lines. flush always writes the text form,
 * so a serialized file is rewritten as lines on the first flush. The map instance comes from the
 * subclass and is used directly, so lookups, additions and flush all act on that one object.
 */
package com.jalretia.modules.backup;

import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.log.ZELogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;

/**
 * A map of the ids of a backup to the ids they were restored with, kept in a file of "old new"
 * lines (older maps were serialized Java maps, which are still read). flush writes the map back.
 */
public abstract class AbstractBackupMap<V> implements ZELogger
{
  private final Map<String, V> mMap;
  private final File           mFile;

  /**
   * With no file, nothing is loaded and flush does nothing.
   */
  protected AbstractBackupMap(Map<String, V> map)
  {
    mMap = map;
    mFile = null;
  }

  protected AbstractBackupMap(Map<String, V> map, String filePath) throws OperationBlockingError
  {
    mMap = map;
    mFile = new File(filePath);
    // A missing file is not an error; the map keeps whatever the caller passed in.
    if (mFile.exists())
    {
      load();
    }
  }

  @SuppressWarnings("unchecked")
  private void load() throws OperationBlockingError
  {
    try (InputStream inputStream = new FileInputStream(mFile))
    {
      ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)
      {
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
          Class<?> cls = super.resolveClass(desc);
          // Only String, Integer, Number and java.util map classes resolve; any other class raises
          // InvalidClassException, which the catch below turns into the text fallback.
          if (cls != String.class && cls != Integer.class && cls != Number.class
            && !(Map.class.isAssignableFrom(cls) && cls.getName().startsWith("java.util.")))
          {
            throw new InvalidClassException(desc.getName(), "Unexpected class in map file");
          }
          return cls;
        }
      };
      mMap.putAll((Map<String, V>) objectInputStream.readObject());
      // Returning here keeps a deserialized file from also being parsed as text.
      return;
    }
    catch (Exception notSerialized)
    {
      // a map of "old new" lines
    }

    BufferedReader reader = null;
    try
    {
      reader = new BufferedReader(new FileReader(mFile));
      String line;
      while ((line = reader.readLine()) != null)
      {
        // The line "a1 b2" splits into two parts and maps a1 to b2; a line with more or fewer
        // parts is logged and skipped, and an empty line is skipped silently.
        String[] entry = line.split(" ");
        if (entry.length == 2)
        {
          mMap.put(entry[0], (V) entry[1]);
        }
        else if (!line.isEmpty())
        {
          ZELog.backup.warn(this, "Skipped invalid line of " + mFile + ": " + line);
        }
      }
    }
    catch (IOException e)
    {
      throw new OperationBlockingError(e);
    }
    finally
    {
      ZEUtils.closeQuietly(reader);
    }
  }

  public boolean has(String oldId)
  {
    return mMap.containsKey(oldId);
  }

  /**
   * The id the old id was restored with; null when it was not.
   */
  public V resolve(String oldId)
  {
    return mMap.get(oldId);
  }

  public void add(String oldId, V newId)
  {
    mMap.put(oldId, newId);
  }

  public Map<String, V> getMap()
  {
    return mMap;
  }

  /**
   * Writes the map to its file, when it has one.
   */
  public void flush() throws OperationBlockingError
  {
    if (mFile == null)
    {
      return;
    }
    File parent = mFile.getParentFile();
    if (parent != null)
    {
      // Parent directories are created so the first flush can write into a new directory.
      parent.mkdirs();
    }
    // false truncates the file, so each flush replaces the whole content with the current map.
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(mFile, false)))
    {
      for (Map.Entry<String, V> entry : mMap.entrySet())
      {
        writer.write(entry.getKey() + " " + entry.getValue());
        writer.newLine();
      }
    }
    catch (IOException e)
    {
      throw new OperationBlockingError(e);
    }
  }
}
