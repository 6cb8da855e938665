/*
 * Turns the optional volumes parameter into a list of ZimbraVolumeVFSIdentifier, one per volume
 * id, and passes the list to BulkDeleteService.run. Without the parameter, the list passed is
 * empty.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.UnknownVolumeError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.powerstore.services.bulkdelete.BulkDeleteService;
import com.jalretia.modules.powerstore.services.bulkdelete.ZimbraVolumeVFSIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

/**
 * Runs the pending bulk deletes now: those of the named volumes, or all of them.
 */
public class RunBulkDeleteHandler extends ZEPAPIHandler
{
  public static final String NAME = "runBulkDelete";

  private final BulkDeleteService mBulkDeleteService;
  private final VolumeManager     mVolumeManager;

  @Inject
  public RunBulkDeleteHandler(BulkDeleteService bulkDeleteService, VolumeManager volumeManager)
  {
    mBulkDeleteService = bulkDeleteService;
    mVolumeManager = volumeManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    List<ZimbraVolumeVFSIdentifier> identifiers = new ArrayList<>();
    if (context.containsParameter("volumes"))
    {
      for (String name : context.getSet("volumes"))
      {
        StoreVolume volume = mVolumeManager.getVolumeByName(name);
        if (volume == null)
        {
          // Names are resolved one at a time, and the first unknown name throws before run is
          // called. For example, with {"v1", "nosuch"} no bulk delete starts, not even for v1.
          throw new UnknownVolumeError(name);
        }
        identifiers.add(new ZimbraVolumeVFSIdentifier(volume.getId()));
      }
    }
    // run is reached only after every given name has resolved to a volume.
    mBulkDeleteService.run(identifiers);
    return new ZEPAPIResponse().setMessage("ok").setOk();
  }
}
