/*
 * Answers with one JSON object per backed-up log file of the ZELogBackupConfig singleton, keyed by
 * file name, reading the settings at request time. A configuration that lists no files gives an
 * empty response object.
 */
package com.jalretia.modules.backup.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.backup.operations.ZELogBackupConfig;

/**
 * The log backup policies: for each log file of the log backup configuration, its time, retention,
 * whether it is enabled and compressed.
 */
public class GetLogBackupConfigHandler extends ZEPAPIHandler
{
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZELogBackupConfig config = ZELogBackupConfig.getInstance();
    JSONObject policies = new JSONObject();
    for (String file : config.getBackuppedLogFiles())
    {
      // hour and minute together give the policy's time of day; retention and the two flags are
      // passed on as the policy reports them.
      ZELogBackupConfig.SingleLogFileConfig policy = config.getFileConfig(file);
      policies.put(file, new JSONObject()
        .put("hour", policy.getHour())
        .put("minute", policy.getMinute())
        .put("enabled", policy.isEnabled())
        .put("retention", policy.getRetention())
        .put("compressionEnabled", policy.isCompressionEnabled()));
    }
    ZEPAPIResponse resp = new ZEPAPIResponse();
    resp.json().put("response", policies);
    resp.setOk();
    return resp;
  }
}
