/*
 * Reports the chat server's status: "running" with live counts and version data when the chat
 * module switch is on, or just "stopped" when it is off. The counts come from the session manager,
 * the optional database version from the chat DB handler, and the zimlet and server versions from
 * ChatVersion. Everything is wrapped under "response" in an ok reply.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.chat.server.ChatVersion;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.ChatDbHandler;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionManager;
import com.jalretia.modules.chat.services.ChatModuleSwitches;
import com.jalretia.utils.PackageVendor;

import java.util.HashSet;

public class GetServerStatusHandler extends ZEPAPIHandler
{
  private final UserProvider     mOpenUserProvider;
  private final SessionManager   mSessionManager;
  private final ChatDbHandler mDbHandler;
  private final ChatModuleSwitches mChatModuleSwitches;
  private final PackageVendor           mPackageVendor;
  private final ChatVersion mChatVersion;

  @Inject
  public GetServerStatusHandler(
      UserProvider openUserProvider,
      SessionManager sessionManager,
      ChatDbHandler dbHandler,
      ChatModuleSwitches chatModuleSwitches,
      PackageVendor packageVendor,
      ChatVersion chatVersion
  )
  {
    mOpenUserProvider = openUserProvider;
    mSessionManager = sessionManager;
    mDbHandler = dbHandler;
    mChatModuleSwitches = chatModuleSwitches;
    mPackageVendor = packageVendor;
    mChatVersion = chatVersion;
  }

  @Override
  public ZEPAPIResponse handle(
      ZEPAPIContext context
  )
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject obj = new JSONObject();
    if(mChatModuleSwitches.getModuleSwitch().isOn()){
      obj.put("server_status", "running");

      // Sessions are collapsed by main address, so a user with several sessions counts once; three
      // sessions where two share an address give active_users_count 2 and active_sessions_count 3.
      // 512 is only the initial capacity.
      HashSet<SpecificAddress> onlineUsers = new HashSet<SpecificAddress>(512);
      for (Session session : mSessionManager.getAllSessions()) {
        onlineUsers.add(session.getMainAddress());
      }
      obj.put("active_users_count", onlineUsers.size());
      // getAllSessions is called a second time here, so this count and the user count come from
      // separate reads.
      int sessionsCount = mSessionManager.getAllSessions().size();
      obj.put("active_sessions_count", sessionsCount);

      // DB_version is included only when isSoldByZimbra() returns false.
      if(! mPackageVendor.isSoldByZimbra()) {
        int version = mDbHandler.getDatabaseInfo().getVersion();
        obj.put("DB_version", version);
      }

      obj.put("required_zimlet",mChatVersion.getRequiredZimletVersion().toString());
      obj.put("chat_server_version",mChatVersion.getServerChatVersion().toString());
    }else{
      obj.put("server_status", "stopped");
    }
    resp.json().put("response", obj);
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
