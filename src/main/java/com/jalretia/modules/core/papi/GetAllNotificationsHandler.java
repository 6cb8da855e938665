/*
 * Returns every notification in the notification store as a JSON array under
 * response.notifications, in the order the store gives them. Each one is converted with its own
 * toJSONObject. No parameters are read.
 */
package com.jalretia.modules.core.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.notification.NotificationStore;
import com.jalretia.lib.notification.StoredNotification;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;

import java.util.List;

public class GetAllNotificationsHandler extends ZEPAPIHandler {

  private final NotificationStore mNotificationStore;


  @Inject
  public GetAllNotificationsHandler(NotificationStore notificationStore){
    mNotificationStore = notificationStore;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
    throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    JSONArray jsonNotifications = new JSONArray();
    // An empty store yields an empty array, and the response is still marked ok.
    List<StoredNotification> nList = mNotificationStore.getNotifications();
    for (StoredNotification notification : nList)
    {
      jsonNotifications.put(notification.toJSONObject());
    }
    resp.json().put("response", new JSONObject().put("notifications", jsonNotifications));

    resp.setOk();
    return resp;
  }

  /**
   * Answers false for every request, as both license upload handlers do.
   */
  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }


}
