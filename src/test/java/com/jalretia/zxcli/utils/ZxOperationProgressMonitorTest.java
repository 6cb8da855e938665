/*
 * Checks that the progress monitor reports Failed, not success, for an operation whose feedback
 * request fails and whose other lookups return an empty response. An anonymous command supplies
 * only names, and the executor chooses each answer from the request's action.
 */
package com.jalretia.zxcli.utils;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.executors.ZxCommandExecutor;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ZxOperationProgressMonitorTest
{
  @Test
  void anOperationWhoseExitCodeIsUnknownIsNotReportedSuccessful() throws Exception
  {
    ZxCommand command = new ZxCommand(null)
    {
      @Override
      public String getModuleName()
      {
        return "ZxBackup";
      }

      @Override
      public String getCommandName()
      {
        return "doSmartScan";
      }

      @Override
      public String getDescription()
      {
        return "";
      }
    };
    // The operation is no longer known, and the operation log holds no exit code for it.
    command.setCommandExecutor(new ZxCommandExecutor()
    {
      @Override
      public JSONObject doRequest(JSONObject request, String nestedHost)
      {
        // getFeedback answers ok false, as for an operation that is no longer known. Every other
        // action, the exit-code lookup included, gets an empty response with no exit code in it.
        return request.getString("action").equals("getFeedback")
          ? new JSONObject().put("ok", false)
          : new JSONObject().put("ok", true).put("response", new JSONObject());
      }

      @Override
      public JSONObject doRequest(JSONObject request, String nestedHost, byte[] requestData)
      {
        return doRequest(request, nestedHost);
      }
    });

    assertEquals(ZxCLIExitStatus.Failed,
      new ZxOperationProgressMonitor(command).monitorProgress("ZxBackup", UUID.randomUUID(), null, false, null));
  }
}
