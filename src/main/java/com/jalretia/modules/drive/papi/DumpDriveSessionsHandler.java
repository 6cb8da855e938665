/*
 * Builds a JSON object keyed by the user keys of the session manager's map. Each key maps to an
 * array of that user's session uuids, and the whole object is returned under "sessions". The map
 * is read through getSessions when the call arrives, and a user with an empty set gets an empty
 * array.
 */
package com.jalretia.modules.drive.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Map;
import java.util.Set;

/**
 * Lists the drive sessions open on this server, by user.
 */
public class DumpDriveSessionsHandler extends ZEPAPIHandler
{
  private final DriveSessionManager mDriveSessionManager;

  @Inject
  public DumpDriveSessionsHandler(DriveSessionManager driveSessionManager)
  {
    mDriveSessionManager = driveSessionManager;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final JSONObject sessions = new JSONObject();
    for (Map.Entry<String, Set<DriveSessionManager.ChannelSession>> user : mDriveSessionManager.getSessions().entrySet())
    {
      final JSONArray userSessions = new JSONArray();
      for (DriveSessionManager.ChannelSession session : user.getValue())
      {
        // Only each ChannelSession's uuid is reported; the order inside the array is the order the
        // set iterates in.
        userSessions.put(session.getSessionUuid());
      }
      sessions.put(user.getKey(), userSessions);
    }
    return new ZEPAPIResponse().setOk().setResponse(new JSONObject().put("sessions", sessions));
  }
}
