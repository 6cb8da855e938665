package com.jalretia.zxcli.utils;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationExitStatus;
import com.jalretia.lib.operations.OperationState;
import com.jalretia.utils.TextUtils;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Follows the operation a command started. Without --progress or --sync the command returns once
 * the operation is queued; with either it waits for the operation to end, --progress printing its
 * feedback through the command's progress template, and the exit code is the operation's own.
 */
public class ZxOperationProgressMonitor {

   private static final long sFeedbackTimeoutMs = 5000L;
   private static final long sPollIntervalMs = 1000L;

   private final ZxCommand mCommand;

   public ZxOperationProgressMonitor(ZxCommand command) {
      mCommand = command;
   }

   /**
    * A failed reply gives Failed; a reply that started no operation, or started one that is not
    * followed, gives Successful.
    */
   public ZxCLIExitStatus monitorProgress(String module, JSONObject info) throws ZxError {
      if (!info.optBoolean("ok", false)) {
         return ZxCLIExitStatus.Failed;
      }

      final List<String[]> operations = new ArrayList<>();
      final JSONObject response = info.optJSONObject("response");
      if (response != null) {
         if (info.optBoolean("nested", false)) {
            for (final Map.Entry<String, Object> entry : response.entrySet()) {
               if (entry.getValue() instanceof JSONObject) {
                  final JSONObject hostResponse = ((JSONObject) entry.getValue()).optJSONObject("response");
                  if (hostResponse != null && hostResponse.has("operationId")) {
                     operations.add(new String[]{entry.getKey(), hostResponse.getString("operationId")});
                  }
               }
            }
         } else if (response.has("operationId")) {
            operations.add(new String[]{mCommand.getHost(), response.getString("operationId")});
         }
      }

      if (operations.isEmpty() || !mCommand.getProgressOrSyncRequested()) {
         return ZxCLIExitStatus.Successful;
      }
      if (operations.size() > 1) {
         System.err.println("Progress can be followed for one operation at a time");
         return ZxCLIExitStatus.UnsupportedMultipleOperations;
      }
      if (mCommand.getProgressRequested() && !mCommand.isProgressSupported()) {
         System.err.println("This command does not support progress monitoring");
         return ZxCLIExitStatus.UnsupportedMonitor;
      }

      final String[] operation = operations.get(0);
      return monitorProgress(module, UUID.fromString(operation[1]), operation[0],
         mCommand.getProgressRequested(), mCommand.getProgressTemplate());
   }

   /**
    * Polls the operation's feedback until the server no longer knows it, then asks for its exit
    * code. Feedback is printed only when showProgress is set and there is a template.
    */
   public ZxCLIExitStatus monitorProgress(String module, UUID operationId, String host, boolean showProgress,
                                          String progressTemplate) throws ZxError {
      while (true) {
         final JSONObject request = new JSONObject();
         request.put("module", module);
         request.put("action", "getFeedback");
         request.put("operationId", operationId.toString());
         request.put("wait", "true");
         request.put("timeout", String.valueOf(sFeedbackTimeoutMs));

         final JSONObject reply = hostReply(mCommand.getCommandExecutor().doRequest(request, host), host);
         if (!reply.optBoolean("ok", false)) {
            break;
         }
         final JSONObject feedback = reply.optJSONObject("response");
         final String state = feedback == null ? "" : feedback.optString("state", "");
         if (showProgress && progressTemplate != null && feedback != null
            && state.equals(OperationState.STARTED.toString())) {
            System.out.println(TextUtils.formatText(progressTemplate, feedback, null));
         }
         if (!state.equals(OperationState.STARTED.toString())) {
            sleep();
         }
      }

      final JSONObject request = new JSONObject();
      request.put("module", module);
      request.put("action", "getExitCode");
      request.put("operationId", operationId.toString());
      final JSONObject reply = hostReply(mCommand.getCommandExecutor().doRequest(request, host), host);
      final JSONObject response = reply.optJSONObject("response");
      if (!reply.optBoolean("ok", false) || response == null || !response.has("exitCode")) {
         return ZxCLIExitStatus.Failed;
      }
      return ZxCLIExitStatus.fromOperationExitStatus(OperationExitStatus.valueOf(response.getString("exitCode")));
   }

   /**
    * A reply sent to a named host comes nested under that host's name.
    */
   private static JSONObject hostReply(JSONObject reply, String host) {
      if (reply.optBoolean("nested", false) && host != null) {
         final JSONObject response = reply.optJSONObject("response");
         if (response != null && response.optJSONObject(host) != null) {
            return response.optJSONObject(host);
         }
      }
      return reply;
   }

   private static void sleep() {
      try {
         Thread.sleep(sPollIntervalMs);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }
}
