/*
 * In text mode, an empty or idle response becomes a fixed sentence. Otherwise "startTime" and
 * "queuedTime" go through ZxCLIUtils.resolveDates and obj is rendered by ZxResponseFormatter. Any
 * exception falls back to rendering obj with the base formatter.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.utils.ZxCLIUtils;

/** Formatter for the command <b>get-all-Operations</b>. */
public class ZxGetAllOperationsFormatter implements ZxFormatter {
  public static final String RESPONSE = "response";
  public static final String OPERATION_LIST = "operationList";
  public static final String START_TIME = "startTime";
  public static final String QUEUED_TIME = "queuedTime";
  public static final String REAL_TIME_SCAN_OPERATIONS = "realTimeScanOperations";

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput) {
    return format(obj, jsonOutput, 0);
  }

  @Override
  public String format(final JSONObject obj, final boolean jsonOutput, final int indent) {
    try {
      // In JSON mode this check is skipped; a missing "response" then throws at the next step and
      // reaches the catch.
      if (!jsonOutput && obj.getJSONObject(RESPONSE).length() <= 0) {
        return "There are no currently queued or running operations";
      }

      final JSONObject response = obj.getJSONObject(RESPONSE);
      // Idle needs both a missing or empty "operationList" and a "realTimeScanOperations" count
      // absent or at most zero. For example, an empty list with realTimeScanOperations 2 is still
      // rendered.
      if (!jsonOutput
          && (!response.containsKey(OPERATION_LIST)
                  || response.getJSONArray(OPERATION_LIST).size() <= 0)
              && response.optLong(REAL_TIME_SCAN_OPERATIONS, 0) <= 0) {
        return "There are no currently queued or running operations";
      }

      final String[] dateFields = {START_TIME, QUEUED_TIME};

      ZxCLIUtils.resolveDates(obj, dateFields, jsonOutput);

      return new ZxResponseFormatter().format(obj, jsonOutput);
    } catch (final Exception e) {
      // error: let another object process the error
      return new ZxResponseFormatter().format(obj, jsonOutput);
    }
  }
}
