/*
 * Handles the reportRemoteChanges request. It records the reported folders for the account and
 * device, wakes that device's waiting request, and replies with ok set to true.
 */
package com.jalretia.modules.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

/**
 * Takes the changes another server reports in the shared folders a device of this server watches,
 * and wakes the request the device holds.
 */
public class ReportRemoteChangesHandler
{
  static final String ACTION = "reportRemoteChanges";

  private final ChangesCollector mChangesCollector;
  private final ChangesPublisher mChangesPublisher;

  @Inject
  public ReportRemoteChangesHandler(ChangesCollector changesCollector, ChangesPublisher changesPublisher)
  {
    mChangesCollector = changesCollector;
    mChangesPublisher = changesPublisher;
  }

  public boolean match(String action)
  {
    return ACTION.equals(action);
  }

  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    ObserverKey key = new ObserverKey(request.getString("accountId"), new DeviceId(request.getString("deviceId")));
    // reportChanges drops any folder the key does not track. Changes are stored before publish so
    // the woken request can take them.
    mChangesCollector.reportChanges(key, RegisterChangesTrackerHandler.folders(request.getJSONArray("folders")));
    // Called even when no folder was kept; it does nothing when the device has no waiter.
    mChangesPublisher.publish(key);
    stream.writeHeader(new JSONObject().put("ok", true));
    stream.writeEndOfPacket();
  }
}
