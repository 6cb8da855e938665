/*
 * Stand-in for the host mail server's ZAL layer: VolumeManager, the volumes of the store, kept for
 * the whole process. At first use there are two, under the directory that the system property
 * openzal.store.root names (by default openzal-store in the temporary directory): 1 "message1"
 * (primary blobs, <root>/store) and 2 "index1" (indexes, <root>/index), each the current one of
 * its type. There is no secondary volume until one is created.
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.VolumeServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class VolumeManager
{
  private static final Map<Short, StoreVolume> sVolumes = new TreeMap<Short, StoreVolume>();
  private static final Map<Short, Short>       sCurrent = new HashMap<Short, Short>();

  static
  {
    String root = new File(System.getProperty("openzal.store.root",
      System.getProperty("java.io.tmpdir") + File.separator + "openzal-store")).getAbsolutePath();
    add(new StoreVolume((short) 1, StoreVolume.TYPE_MESSAGE, "message1", root + File.separator + "store", false, 4096));
    add(new StoreVolume((short) 2, StoreVolume.TYPE_INDEX, "index1", root + File.separator + "index", false, 4096));
    sCurrent.put(StoreVolume.TYPE_MESSAGE, (short) 1);
    sCurrent.put(StoreVolume.TYPE_INDEX, (short) 2);
  }

  public VolumeManager()
  {
  }

  private static void add(StoreVolume volume)
  {
    new File(volume.getRootPath()).mkdirs();
    sVolumes.put(volume.getShortId(), volume);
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
      return sVolumes.remove(volume.getShortId()) != null;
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
