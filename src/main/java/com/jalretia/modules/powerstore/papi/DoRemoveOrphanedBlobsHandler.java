/*
 * Queues a scan for orphaned blobs on chosen store volumes and answers with the operation id,
 * server and monitor command. If no volume names are given, it fills the set with the names of
 * every volume of types 1 and 2. Dry-run is on unless the caller disables it.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.powerstore.StoreAccessorProvider;
import com.jalretia.modules.powerstore.operations.RemoveOrphanedBlobsOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.openzal.zal.MailboxManager;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.VolumeManager;

public class DoRemoveOrphanedBlobsHandler extends ZEPAPIHandler
{
  private final VolumeManager mVolumeManager;
  private final  StoreAccessorProvider mStoreAccessorProvider;
  private final  MailboxManager mMailboxManager;
  private final  OperationManager mOperationManager;

  @Inject
  public DoRemoveOrphanedBlobsHandler(
    VolumeManager mVolumeManager,
    StoreAccessorProvider mStoreAccessorProvider,
    MailboxManager mMailboxManager,
    OperationManager mOperationManager
  )
  {
    this.mVolumeManager = mVolumeManager;
    this.mStoreAccessorProvider = mStoreAccessorProvider;
    this.mMailboxManager = mMailboxManager;
    this.mOperationManager = mOperationManager;
  }


  @Override
  public ZEPAPIResponse handle( final ZEPAPIContext context ) throws ZxError, JSONException
  {
    Set<String> volumeNames = context.getSet("volumeNames");
    // Dry run defaults to true, so blobs are removed only when the caller explicitly passes
    // dryRun=false.
    boolean dryrun = context.getBoolean("dryRun", true);

    // no volumes given: use all volumes of types 1 and 2
    if ( volumeNames.isEmpty() ) {
      // Names from both volume types are gathered first and then merged into the requested set. A
      // name present in both lists appears only once in the set.
      Collection<String> volumes = new ArrayList<String>();
      for ( StoreVolume volume : mVolumeManager.getByType((short) 1))
      {
        volumes.add(volume.getName());
      }

      for ( StoreVolume volume : mVolumeManager.getByType((short) 2))
      {
        volumes.add(volume.getName());
      }

      // This adds to the set obtained from the context, which is then passed on as the volumes to
      // scan.
      volumeNames.addAll(volumes);
    }

    RemoveOrphanedBlobsOperation op = new RemoveOrphanedBlobsOperation(
      mVolumeManager,
      mStoreAccessorProvider,
      mMailboxManager,
      context.getAuthAccount(),
      context.getOrigin(),
      volumeNames,
      dryrun
    );
    // The removal runs later through the operation manager; this method only reports how to
    // monitor it.
    this.mOperationManager.queueOperation(op);

    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject response = new JSONObject();

    response.put("operationId", op.getOperationInfo().getId().toString());
    response.put("server", ZEConfig.getCurrentServer());
    response.put("monitorCommand", op.getOperationInfo().getMonitorCommand());

    resp.setResponse(response);
    return resp.setOk();
  }

}
