/*
 * Stand-in for the host mail server's ZAL layer: VolumeManager, the volumes of the store, kept in
 * volumes.properties under the directory that the system property openzal.store.root names (by
 * default openzal-store in the temporary directory), written on each change and read at first use.
 * With no such file there are two: 1 "message1" (primary blobs, <root>/store) and 2 "index1"
 * (indexes, <root>/index), each the current one of its type. There is no secondary volume until
 * one is created.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.VolumeServiceException;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class VolumeManager
{
  private static final Map<Short, StoreVolume> sVolumes = new TreeMap<Short, StoreVolume>();
  private static final Map<Short, Short>       sCurrent = new HashMap<Short, Short>();
  private static final String                  sRoot    = new File(System.getProperty("openzal.store.root",
    System.getProperty("java.io.tmpdir") + File.separator + "openzal-store")).getAbsolutePath();
  private static final File                    sFile    = new File(sRoot, "volumes.properties");

  static
  {
    if (sFile.isFile())
    {
      load();
    }
    else
    {
      add(new StoreVolume((short) 1, StoreVolume.TYPE_MESSAGE, "message1", sRoot + File.separator + "store", false, 4096));
      add(new StoreVolume((short) 2, StoreVolume.TYPE_INDEX, "index1", sRoot + File.separator + "index", false, 4096));
      sCurrent.put(StoreVolume.TYPE_MESSAGE, (short) 1);
      sCurrent.put(StoreVolume.TYPE_INDEX, (short) 2);
    }
  }

  public VolumeManager()
  {
  }

  private static void add(StoreVolume volume)
  {
    new File(volume.getRootPath()).mkdirs();
    sVolumes.put(volume.getShortId(), volume);
  }

  /**
   * Reads the volumes and the current ones from the file: volume.<id>.type, .name, .path, .compress
   * and .threshold for each volume, current.<type> for the current volume of each type.
   */
  private static void load()
  {
    Properties properties = new Properties();
    try (Reader in = Files.newBufferedReader(sFile.toPath()))
    {
      properties.load(in);
    }
    catch (IOException e)
    {
      throw new VolumeServiceException("unable to read " + sFile + ": " + e);
    }
    for (String key : properties.stringPropertyNames())
    {
      if (key.startsWith("current."))
      {
        sCurrent.put(Short.valueOf(key.substring(8)), Short.valueOf(properties.getProperty(key)));
      }
      else if (key.endsWith(".type"))
      {
        short id = Short.parseShort(key.substring(7, key.length() - 5));
        String prefix = "volume." + id + ".";
        sVolumes.put(id, new StoreVolume(id, Short.parseShort(properties.getProperty(key)), properties.getProperty(prefix + "name"),
          properties.getProperty(prefix + "path"), Boolean.parseBoolean(properties.getProperty(prefix + "compress")),
          Long.parseLong(properties.getProperty(prefix + "threshold"))));
      }
    }
  }

  /**
   * Writes the volumes and the current ones to the file, as load reads them.
   */
  private static void save()
  {
    Properties properties = new Properties();
    for (StoreVolume volume : sVolumes.values())
    {
      String prefix = "volume." + volume.getId() + ".";
      properties.setProperty(prefix + "type", String.valueOf(volume.getType()));
      properties.setProperty(prefix + "name", volume.getName());
      properties.setProperty(prefix + "path", volume.getRootPath());
      properties.setProperty(prefix + "compress", String.valueOf(volume.getCompressBlobs()));
      properties.setProperty(prefix + "threshold", String.valueOf(volume.getCompressionThreshold()));
    }
    for (Map.Entry<Short, Short> entry : sCurrent.entrySet())
    {
      properties.setProperty("current." + entry.getKey(), String.valueOf(entry.getValue()));
    }
    try (Writer out = Files.newBufferedWriter(sFile.toPath()))
    {
      properties.store(out, "volumes of the host stand-in");
    }
    catch (IOException e)
    {
      throw new VolumeServiceException("unable to write " + sFile + ": " + e);
    }
  }

  static String currentMessageVolumeId()
  {
    return new VolumeManager().getCurrentMessageVolume().getId();
  }

  static short currentIndexVolumeId()
  {
    return new VolumeManager().getCurrentIndex().getShortId();
  }

  /**
   * The volume with the id; a null id is the current message volume.
   */
  static StoreVolume volume(String id)
  {
    return id == null ? new VolumeManager().getCurrentMessageVolume() : new VolumeManager().getById(id);
  }

  /**
   * A new volume; id -1 takes the next free id. With checkPath the root path must be an existing
   * directory.
   */
  public StoreVolume create(short id, short type, String name, String rootPath, boolean compressBlobs, long compressionThreshold,
                            boolean checkPath)
  {
    synchronized (sVolumes)
    {
      if (id == -1)
      {
        id = 1;
        while (sVolumes.containsKey(id))
        {
          id++;
        }
      }
      if (sVolumes.containsKey(id))
      {
        throw new VolumeServiceException("volume " + id + " already exists");
      }
      if (getVolumeByName(name) != null)
      {
        throw new VolumeServiceException("a volume named " + name + " already exists");
      }
      if (checkPath && !new File(rootPath).isDirectory())
      {
        throw new VolumeServiceException("no directory " + rootPath);
      }
      StoreVolume volume = new StoreVolume(id, type, name, rootPath, compressBlobs, compressionThreshold);
      sVolumes.put(id, volume);
      save();
      return volume;
    }
  }

  public StoreVolume update(String id, short type, String name, String rootPath, boolean compressBlobs, long compressionThreshold,
                            boolean checkPath)
  {
    synchronized (sVolumes)
    {
      StoreVolume old = getById(id);
      StoreVolume other = getVolumeByName(name);
      if (other != null && other != old)
      {
        throw new VolumeServiceException("a volume named " + name + " already exists");
      }
      if (checkPath && !new File(rootPath).isDirectory())
      {
        throw new VolumeServiceException("no directory " + rootPath);
      }
      StoreVolume volume = new StoreVolume(old.getShortId(), type, name, rootPath, compressBlobs, compressionThreshold);
      sVolumes.put(volume.getShortId(), volume);
      save();
      return volume;
    }
  }

  /**
   * Deletes a volume that is not the current one of its type.
   */
  public boolean delete(String id)
  {
    synchronized (sVolumes)
    {
      StoreVolume volume = getById(id);
      if (Short.valueOf(volume.getShortId()).equals(sCurrent.get(volume.getType())))
      {
        throw new VolumeServiceException("volume " + id + " is the current one of its type");
      }
      sVolumes.remove(volume.getShortId());
      save();
      return true;
    }
  }

  public void setCurrentVolume(short type, short id)
  {
    synchronized (sVolumes)
    {
      StoreVolume volume = getById(String.valueOf(id));
      if (volume.getType() != type)
      {
        throw new VolumeServiceException("volume " + id + " is not of type " + type);
      }
      sCurrent.put(type, id);
      save();
    }
  }

  public List<StoreVolume> getAll()
  {
    synchronized (sVolumes)
    {
      return new ArrayList<StoreVolume>(sVolumes.values());
    }
  }

  public StoreVolume getById(String id)
  {
    synchronized (sVolumes)
    {
      StoreVolume volume;
      try
      {
        volume = sVolumes.get(Short.parseShort(id.trim()));
      }
      catch (NumberFormatException e)
      {
        volume = null;
      }
      if (volume == null)
      {
        throw new VolumeServiceException("no volume " + id);
      }
      return volume;
    }
  }

  public boolean isValidVolume(String id)
  {
    try
    {
      getById(id);
      return true;
    }
    catch (VolumeServiceException e)
    {
      return false;
    }
  }

  public List<StoreVolume> getByType(short type)
  {
    List<StoreVolume> result = new ArrayList<StoreVolume>();
    for (StoreVolume volume : getAll())
    {
      if (volume.getType() == type)
      {
        result.add(volume);
      }
    }
    return result;
  }

  /**
   * The volume with the name, or null.
   */
  public StoreVolume getVolumeByName(String name)
  {
    for (StoreVolume volume : getAll())
    {
      if (volume.getName().equals(name))
      {
        return volume;
      }
    }
    return null;
  }

  private StoreVolume current(short type)
  {
    synchronized (sVolumes)
    {
      Short id = sCurrent.get(type);
      return id == null ? null : sVolumes.get(id);
    }
  }

  public StoreVolume getCurrentMessageVolume()
  {
    return current(StoreVolume.TYPE_MESSAGE);
  }

  /**
   * The current secondary message volume, or null when there is none.
   */
  public StoreVolume getCurrentSecondaryMessageVolume()
  {
    return current(StoreVolume.TYPE_MESSAGE_SECONDARY);
  }

  public StoreVolume getCurrentIndex()
  {
    return current(StoreVolume.TYPE_INDEX);
  }
}
