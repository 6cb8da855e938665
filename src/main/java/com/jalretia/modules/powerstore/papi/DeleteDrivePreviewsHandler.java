/*
 * Handles a request to delete Drive previews by queuing a DeleteDrivePreviewsOperation for the
 * named volumes. It replies at once with the operation id, the current server and a monitor
 * command line. If "all" is the only name given, an empty set is passed to the operation instead.
 * A null or empty name list returns an error response with ok set to false.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.preview.DrivePreviewAccessor;
import com.jalretia.modules.drive.services.DrivePreviewService;
import com.jalretia.modules.drive.store.DriveStoreProvider;
import com.jalretia.modules.powerstore.operations.DeleteDrivePreviewsOperation;

import java.util.Collection;
import java.util.HashSet;

import org.openzal.zal.VolumeManager;

public class DeleteDrivePreviewsHandler extends ZEPAPIHandler
{
   private final VolumeManager        mVolumeManager;
   private final DrivePreviewAccessor mDrivePreviewAccessor;
   private final DrivePreviewService  mDrivePreviewService;
   private final OperationManager     mOperationManager;
   private final DriveStoreProvider   mDriveStoreProvider;

   @Inject
   public DeleteDrivePreviewsHandler(
      VolumeManager volumeManager,
      DrivePreviewAccessor drivePreviewAccessor,
      DrivePreviewService drivePreviewService,
      OperationManager operationManager,
      DriveStoreProvider driveStoreProvider
   )
   {
      mVolumeManager = volumeManager;
      mDrivePreviewAccessor = drivePreviewAccessor;
      mDrivePreviewService = drivePreviewService;
      mOperationManager = operationManager;
      mDriveStoreProvider = driveStoreProvider;
   }

   @Override
   public ZEPAPIResponse handle(
      ZEPAPIContext context
   )
   throws ZxError, JSONException
   {
      // Unless the request sets dryRun, the operation is built with dryRun true.
      Boolean  dryRun  = context.getBoolean("dryRun", true);
      Collection<String> volumeNames = context.getSet("volumeNames");

      // A null or empty volume list goes to the error branch below.
      if( (volumeNames != null) && !volumeNames.isEmpty())
      {
         // The replacement happens only when "all" is the sole entry. A list such as "all" plus
         // another name is passed through unchanged.
         if( (volumeNames.size() == 1) &&
                  volumeNames.contains("all") )
         {
            // The operation receives an empty set in place of the literal "all".
            volumeNames = new HashSet<>();
         }

         DeleteDrivePreviewsOperation op = new DeleteDrivePreviewsOperation(
                  mVolumeManager,
                  mDrivePreviewAccessor,
                  mDrivePreviewService,
                  mDriveStoreProvider,
                  context.getAuthAccount().getName(),
                  context.getOrigin(),
                  volumeNames,
                  dryRun
         );

         // The operation is queued, not run here, so the response does not wait for any deletion.
         mOperationManager.queueOperation(op);

         ZEPAPIResponse resp = new ZEPAPIResponse();
         JSONObject response = new JSONObject();
         response.put("operationId", op.getOperationInfo().getId().toString());
         response.put("server",ZEConfig.getCurrentServer());
         // The monitor command combines the module's command name with the same operation id
         // returned above.
         response.put("monitorCommand","zxsuite "+ ModuleName.POWERSTORE.getModuleCommandName()+" monitor " +
            op.getOperationInfo().getId().toString());
         resp.json().put("response",response);
         resp.setOk();
         return resp;
      }
      else
      {
         ZEPAPIResponse resp = new ZEPAPIResponse();
         JSONObject response = new JSONObject();
         response.put("error", "no volumes passed");
         resp.setResponse(response);
         // The error is returned as a normal response with ok false rather than thrown.
         return resp.setOk(false);
      }
   }

   @Override
   public boolean needsModuleEnabled()
   {
      return true;
   }
}
