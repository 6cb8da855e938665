package com.jalretia.lib.vfs.sproxyd;

import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.RootPath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntries;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteEntry;
import com.jalretia.sproxyd.Sproxyd;
import com.jalretia.sproxyd.exception.http.NotFound;
import com.tordara.jalretia.modules.powerstore.StoreType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Objects;

import org.apache.commons.codec.binary.Hex;

/**
 * A file system over a sproxyd, a key/value store. Each file is the object whose key is the SHA-1,
 * in upper case hexadecimal, of its path; a directory is an empty marker object keyed the same way
 * from its path followed by "/". sproxyd keeps no list of its keys, so directories cannot be
 * listed, and removing a directory removes only its marker.
 */
public class SproxydFS implements ZxVFS
{
  private final ActivityManager mActivityManager;
  private final Sproxyd         mClient;
  private final String          mVolumeName;
  private final String          mPrefix;

  public SproxydFS(ActivityManager activityManager, Sproxyd client, String volumeName, String prefix)
  {
    mActivityManager = activityManager;
    mClient = client;
    mVolumeName = volumeName;
    mPrefix = prefix == null ? "" : prefix;
  }

  static String key(String path)
  {
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      return Hex.encodeHexString(digest.digest(path.getBytes(StandardCharsets.UTF_8))).toUpperCase();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public Sproxyd getClient()
  {
    return mClient;
  }

  ActivityManager getActivityManager()
  {
    return mActivityManager;
  }

  /**
   * The root is at the prefix; its marker is created the first time it is missing.
   */
  @Override
  public SproxydDirectory getRoot()
  {
    AbsolutePath rootPath = mPrefix.isEmpty() ? new RootPath() : new RootPath(mPrefix);
    SproxydDirectory root = new SproxydDirectory(this, rootPath);
    try
    {
      if (!root.exists().syncAndGet())
      {
        root.create().syncAndGet();
      }
    }
    catch (VfsError e)
    {
      throw new RuntimeException(e);
    }
    return root;
  }

  SproxydDirectory buildDirectory(AbsolutePath path)
  {
    return new SproxydDirectory(this, path);
  }

  boolean isRoot(AbsolutePath path)
  {
    return path.equals(mPrefix.isEmpty() ? new RootPath() : new RootPath(mPrefix));
  }

  @Override
  public long getAvailableSpace()
  {
    return Long.MAX_VALUE;
  }

  @Override
  public boolean hasReadCapability()
  {
    try
    {
      return getRoot().exists().syncAndGet();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public boolean hasWriteCapability()
  {
    return hasReadCapability();
  }

  @Override
  public StoreType getStoreType()
  {
    return StoreType.SPROXYD;
  }

  /**
   * The paths are those normalizePath gives. A file entry deletes its object and a directory entry
   * its marker; what is below a directory cannot be found, so it stays. The entries that failed
   * are returned with their message.
   */
  @Override
  public BulkDeleteEntries delete(BulkDeleteEntries files)
  {
    BulkDeleteEntries failed = new BulkDeleteEntries();
    Iterator<BulkDeleteEntry> entries = files.entryIterator();
    while (entries.hasNext())
    {
      BulkDeleteEntry entry = entries.next();
      String path = new AbsolutePath(entry.getPath()).toString();
      try
      {
        mClient.delete(key(entry.isDirectory() ? path + "/" : path));
      }
      catch (NotFound alreadyGone)
      {
        // nothing to delete
      }
      catch (Exception e)
      {
        failed.add(entry.setMessage(e.getMessage()));
      }
    }
    return failed;
  }

  @Override
  public String getName()
  {
    return mVolumeName;
  }

  /**
   * sproxyd keeps no list of its keys.
   */
  @Override
  public boolean isListingSupported()
  {
    return false;
  }

  @Override
  public int getBulkDeleteSize()
  {
    return 0;
  }

  @Override
  public String normalizePath(AbsolutePath path)
  {
    return path.toString();
  }

  @Override
  public ZxVFS subFS(String path)
  {
    return new SproxydFS(mActivityManager, mClient, mVolumeName, mPrefix + "/" + path);
  }

  @Override
  public void startup()
  {
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    SproxydFS that = (SproxydFS) o;
    return mClient.equals(that.mClient) && new RootPath(mPrefix).equals(new RootPath(that.mPrefix));
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mClient, new RootPath(mPrefix));
  }

  @Override
  public String toString()
  {
    return mClient.getEndpointString() + new RootPath(mPrefix);
  }
}
