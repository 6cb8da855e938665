package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.update.DownloadUpdate;

import java.io.IOException;

/**
 * Downloads the latest update now, as the nightly DownloadUpdate job does, and hands it to the host
 * to load at the next restart. Without control of the extension it answers
 * BETA_UPDATE_MODE_NOT_ENABLED.
 */
public class DoColdUpdateHandler extends ZEPAPIHandler
{
  private final DownloadUpdate mDownloadUpdate;

  @Inject
  public DoColdUpdateHandler(DownloadUpdate downloadUpdate)
  {
    mDownloadUpdate = downloadUpdate;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    try
    {
      String version = mDownloadUpdate.download();
      return ZEPAPIResponse.success(version == null ? "No update available"
        : "Version " + version + " downloaded: it is loaded at the next restart");
    }
    catch (IOException e)
    {
      return ZEPAPIResponse.fail("Unable to download the update: " + e.getMessage());
    }
  }
}
