/*
 * Handles the registerChangesTracker request. It reads the account id, the device id and the
 * folder ids from the JSON request, then replaces or removes the folders ChangesCollector tracks
 * for that key, and replies with ok set to true.
 */
package com.jalretia.modules.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.mobile.v2.engine.ItemId;
import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts following, for a device served by another server, the folders of this server's
 * mailboxes it watches (its shared folders), or stops when the list is empty.
 */
public class RegisterChangesTrackerHandler
{
  static final String ACTION = "registerChangesTracker";

  private final ChangesCollector mChangesCollector;

  @Inject
  public RegisterChangesTrackerHandler(ChangesCollector changesCollector)
  {
    mChangesCollector = changesCollector;
  }

  public boolean match(String action)
  {
    return ACTION.equals(action);
  }

  public void exec(ZELinkStream stream, JSONObject request) throws Exception
  {
    ObserverKey key = new ObserverKey(request.getString("accountId"), new DeviceId(request.getString("deviceId")));
    List<ItemId> folders = folders(request.getJSONArray("folders"));
    // An empty list drops the key entirely, where track would instead keep an empty list. Both
    // calls also forget any changes already reported for the key.
    if (folders.isEmpty())
    {
      mChangesCollector.untrack(key);
    }
    else
    {
      mChangesCollector.track(key, folders);
    }
    stream.writeHeader(new JSONObject().put("ok", true));
    stream.writeEndOfPacket();
  }

  /**
   * Parses each string with ItemId.fromString and keeps both order and duplicates;
   * ReportRemoteChangesHandler reads its folder list with it too.
   */
  static List<ItemId> folders(JSONArray array) throws JSONException
  {
    List<ItemId> folders = new ArrayList<ItemId>();
    for (int i = 0; i < array.length(); i++)
    {
      folders.add(ItemId.fromString(array.getString(i)));
    }
    return folders;
  }
}
