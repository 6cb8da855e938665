package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.services.DriveNodeAndShareCleaner;

/**
 * Runs now the cleanup that the cron runs nightly: the nodes and shares of accounts that no longer
 * exist go.
 */
public class DriveCleanupHandler extends ZEPAPIHandler
{
  private final DriveNodeAndShareCleaner mDriveNodeAndShareCleaner;

  @Inject
  public DriveCleanupHandler(DriveNodeAndShareCleaner driveNodeAndShareCleaner)
  {
    mDriveNodeAndShareCleaner = driveNodeAndShareCleaner;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    mDriveNodeAndShareCleaner.run();
    return new ZEPAPIResponse().setOk().setMessage("Drive cleanup done");
  }
}
