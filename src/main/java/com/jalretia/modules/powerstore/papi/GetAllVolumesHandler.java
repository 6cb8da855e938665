/*
 * Builds the getAllVolumes response by walking every volume that VolumeManager.getAll returns and
 * copying its settings into one JSON object per volume. For volumes that are not index volumes it
 * also asks StoreAccessorProvider for the volume's store and adds the store kind and whether it is
 * centralized. The isCurrent helper compares the volume's id with the current volume of the same
 * type. The result is a single "volumes" array.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.powerstore.StoreAccessor;
import com.jalretia.modules.powerstore.StoreAccessorProvider;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

/**
 * Lists the volumes of this server: for each its id, name, type (1 primary, 2 secondary, 10
 * index), path, compression settings, store type, whether it is centralized and whether it is the
 * current volume of its type.
 */
public class GetAllVolumesHandler extends ZEPAPIHandler
{
  public static final String NAME = "getAllVolumes";

  private final VolumeManager         mVolumeManager;
  private final StoreAccessorProvider mStoreAccessorProvider;

  @Inject
  public GetAllVolumesHandler(VolumeManager volumeManager, StoreAccessorProvider storeAccessorProvider)
  {
    mVolumeManager = volumeManager;
    mStoreAccessorProvider = storeAccessorProvider;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    // False here, so this action does not require the module to be enabled.
    return false;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    JSONArray volumes = new JSONArray();
    for (StoreVolume volume : mVolumeManager.getAll())
    {
      JSONObject json = new JSONObject();
      json.put("id", volume.getId());
      json.put("name", volume.getName());
      json.put("type", volume.getType());
      json.put("path", volume.getRootPath());
      json.put("compressed", volume.getCompressBlobs());
      json.put("threshold", volume.getCompressionThreshold());
      json.put("isCurrent", isCurrent(volume));
      // Index volumes hold no blobs, so they have no store.
      if (volume.getType() != 10)
      {
        // A store accessor is fetched for each non-index volume, and nothing catches a failure
        // here, so one failing store makes the whole listing fail.
        StoreAccessor storeAccessor = mStoreAccessorProvider.get(volume.getId());
        json.put("storeType", storeAccessor.getType().name());
        json.put("centralized", storeAccessor.isCentralizedStore());
      }
      volumes.add(json);
    }
    JSONObject response = new JSONObject();
    response.put("volumes", volumes);
    return new ZEPAPIResponse().setResponse(response).setOk();
  }

  private boolean isCurrent(StoreVolume volume)
  {
    StoreVolume current;
    switch (volume.getType())
    {
      case 1:
        current = mVolumeManager.getCurrentMessageVolume();
        break;
      case 2:
        current = mVolumeManager.getCurrentSecondaryMessageVolume();
        break;
      // The default branch covers type 10 and also any other type, which are compared against the
      // current index volume. For example, a type 1 volume with id 3 is current only when
      // getCurrentMessageVolume returns a volume whose id is 3.
      default:
        current = mVolumeManager.getCurrentIndex();
        break;
    }
    // A null current volume means no volume of that type is current, so the answer is false.
    return current != null && current.getId().equals(volume.getId());
  }
}
