/*
 * Looks up the volume named by the volumeName parameter and fails with UnknownVolumeError when
 * none matches; all further reads go through its StoreAccessor. The stored statistics are always
 * in the response. Size and blob count are added only when showSize or showNumBlobs is true. The
 * blob count comes from a recursive walk of the store's VFS in countFiles, and only when the store
 * supports listing; otherwise a message string is put in its place.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnknownVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.ZEPowerstoreStatsImpl;

import java.util.Iterator;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

/**
 * The statistics the HSM moves keep in a volume (its stats file), and on request its size and the
 * number of blob files in it. Both read the whole volume, so they are off unless asked for.
 */
public class GetVolumeStatsHandler extends ZEPAPIHandler
{
  public static final String NAME = "getVolumeStats";

  private final VolumeManager         mVolumeManager;
  private final StoreAccessorProvider mStoreAccessorProvider;

  @Inject
  public GetVolumeStatsHandler(VolumeManager volumeManager, StoreAccessorProvider storeAccessorProvider)
  {
    mVolumeManager = volumeManager;
    mStoreAccessorProvider = storeAccessorProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String volumeName = context.getParameter("volumeName");
    StoreVolume volume = mVolumeManager.getVolumeByName(volumeName);
    if (volume == null)
    {
      // The check must run before StoreAccessorProvider.get, which is given the volume's id.
      throw new UnknownVolumeError(volumeName);
    }
    StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume.getId());

    JSONObject response = new JSONObject();
    response.put("id", volume.getId());
    response.put("name", volume.getName());
    response.put("path", volume.getRootPath());
    response.put("stats", new ZEPowerstoreStatsImpl(storeAccessor, false).getStatistics());
    if (context.getBoolean("showSize", false))
    {
      response.put("size", storeAccessor.getSize());
    }
    if (context.getBoolean("showNumBlobs", false))
    {
      if (storeAccessor.isListingSupported())
      {
        // numBlobs holds a number here but a string in the other branch, so clients reading it
        // have to accept both types.
        response.put("numBlobs", countFiles(storeAccessor.getVfs().getRoot()));
      }
      else
      {
        response.put("numBlobs", "unavailable: the store cannot be listed");
      }
    }
    return new ZEPAPIResponse().setResponse(response).setOk();
  }

  /**
   * The files below the directory, the stats file aside.
   */
  private static long countFiles(Directory directory) throws VfsError
  {
    long count = 0;
    // The files of this directory are counted first, skipping the stats file so that only blobs
    // count; each subdirectory then adds its own count. For example, a root holding the stats file
    // and 2 blobs, with one subdirectory of 3 blobs, gives 2 + 3 = 5.
    Iterator<com.jalretia.lib.vfs.File> files = directory.fileIterator().syncAndGet();
    while (files.hasNext())
    {
      if (!ZEPowerstoreStatsImpl.FILENAME.equals(files.next().getName()))
      {
        count++;
      }
    }
    Iterator<Directory> directories = directory.directoryIterator().syncAndGet();
    while (directories.hasNext())
    {
      // Each level of subdirectories adds one level of recursion, so the call depth grows with the
      // depth of the directory tree.
      count += countFiles(directories.next());
    }
    return count;
  }
}
