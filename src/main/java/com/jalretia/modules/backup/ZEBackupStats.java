package com.jalretia.modules.backup;

import com.jalretia.lib.Error.UnableToReadBackupStatsError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.nio.charset.StandardCharsets;

/**
 * The statistics a scan wrote in a backupstat file (of the whole backup or of one account).
 */
public class ZEBackupStats
{
  private final JSONObject mStatistics;

  /**
   * @param create whether a missing file gives empty statistics instead of an error
   */
  public ZEBackupStats(File file, boolean create) throws ZxError, JSONException
  {
    try
    {
      if (!file.exists().syncAndGet())
      {
        if (!create)
        {
          throw new UnableToReadBackupStatsError(file.getPath().toString());
        }
        mStatistics = new JSONObject();
      }
      else
      {
        mStatistics = new JSONObject(new String(file.readAll().syncAndGet(), StandardCharsets.UTF_8));
      }
    }
    catch (VfsError e)
    {
      UnableToReadBackupStatsError error = new UnableToReadBackupStatsError(file.getPath().toString());
      error.initCause(e);
      throw error;
    }
  }

  public JSONObject getStatistics()
  {
    return mStatistics;
  }
}
