/*
 * Serves CLI requests in-process by handing them to the public API manager. It first checks that
 * the module and action may run offline. It then flattens the request into string parameters and
 * executes the API call. After that it runs every operation the operation manager holds, logging a
 * completion notification for each. The server config is read once, at construction.
 */
package com.jalretia.zxcli.executors;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEArrayUtils;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.operations.StatefulOperation;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.papi.PublicAPIManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.openzal.zal.Provisioning;

public class ZxOfflineExecutor implements ZxCommandExecutor {
  private final Provisioning mProvisioning;
  private final PublicAPIManager mPublicAPIManager;
  private final OperationManager mOperationManager;
  private final ServerConfig mServerConfig;

  @Inject
  public ZxOfflineExecutor(
    final Provisioning provisioning,
    final PublicAPIManager publicAPIManager,
    final OperationManager operationManager,
    final ConfigProvider configProvider
  ) {
    mProvisioning = provisioning;
    mPublicAPIManager = publicAPIManager;
    mOperationManager = operationManager;
    mServerConfig = configProvider.getServerConfig();
  }

  @Override
  public JSONObject doRequest(JSONObject request, String host) throws ZxError {
    return doRequest(request, host, null);
  }

  @Override
  public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError {
    final String module = request.getString("module");
    final String action = request.getString("action");

    // Every ZxCore action is allowed, ZxBackup only for the listed actions, and any other module
    // is refused. For example, module ZxBackup with action doRestore is not in the list, so
    // available stays false.
    boolean available = false;
    if (module.equals("ZxCore")) {
      available = true;
    } else if (module.equals("ZxBackup")) {
      final String[] availableCommands = new String[]{
        "hasAccount", "getAvailableAccounts", "getAvailableDomains", "getBackupInfo",
        "getFeedback", "setFeedback", "doFixOrphans", "doCoherencyCheck",
      };
      available = ZEArrayUtils.contains(availableCommands, action);
    }

    if (!available) {
      // A refusal is returned as an ok=false reply, not thrown, so callers handle it like any
      // server answer.
      return new JSONObject()
        .put("ok", false)
        .put("error", "Operation not supported on offline mode");
    }
    final Map<String, String> parameters = new HashMap<>();

    // Every top-level key is copied, module and action included, each read with optString and an
    // empty-string default.
    Iterator<String> keyIterator = request.keys();
    while (keyIterator.hasNext()) {
      String key = keyIterator.next();
      String value = request.optString(key, "");
      parameters.put(key, value);
    }

    // content is null when the two-argument doRequest was used.
    final ZEPAPIContext context = new ZEPAPIContext(
      "CLI offline", module, action,
      parameters,
      content,
      true, true, false, null, mProvisioning);

    final ZEPAPIResponse response = mPublicAPIManager.execPAPIRequest(context);

    // Runs each operation in the manager's iteration order on this thread, after execPAPIRequest
    // has returned. The notification level comes from the config of the local server.
    Iterator<StatefulOperation> operationIterator = mOperationManager.getAllOperations();
    while (operationIterator.hasNext()) {
      StatefulOperation operation = operationIterator.next();
      operation.exec();
      NotificationBuilder notificationBuilder =
        operation
          .getNotificationBuilderFactory(mServerConfig.getNotificationLevel(mProvisioning.getLocalServer()))
          .ntOperationCompleted(0, 1);

      // Subject and body are built at DEBUG severity but written to the backup log at info.
      ZELog.backup.info(notificationBuilder.buildSubject(SeverityLevel.DEBUG));
      ZELog.backup.info(notificationBuilder.buildBody(SeverityLevel.DEBUG));
    }

    // A reply that does not say whether it went well is marked ok; a failed one stays failed.
    if (!response.json().has(ZEPAPIResponse.OK_KEY)) {
      response.setOk();
    }
    return response.json();
  }
}
