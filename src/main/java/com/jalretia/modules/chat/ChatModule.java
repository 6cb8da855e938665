/*
 * Wires the chat module into the host module system. The constructor stores injected
 * collaborators, reads the server config once and fills a handler map with chat handlers.
 * startServerMode decides whether to start chat, execZxLink dispatches link requests by their
 * action string, and the module switch backs both isInitialized and stop. The same handler map is
 * returned from getHandlerFactory and getHandlerProvider.
 */
package com.jalretia.modules.chat;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Module;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkAPI;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.papi.PapiHandlerProvider;
import com.jalretia.lib.papi.PapiHandlerProviderMap;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.lib.switches.ChatStarter;
import com.jalretia.lib.switches.ServiceSwitchProvider;
import com.jalretia.modules.chat.papi.ChatPapiHandlerPopulator;
import com.jalretia.modules.chat.properties.ZxChatProperties;
import com.jalretia.modules.chat.server.LocalXmppReceiver;
import com.jalretia.modules.chat.services.ChatModuleSwitches;
import com.jalretia.modules.chat.services.CountTeamChatEnabledUsers;
import com.jalretia.modules.chat.services.ZimbraChatCondition;
import com.jalretia.modules.chat.utils.RelationshipsMaker;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.utils.PackageVendor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.openzal.zal.Provisioning;

/**
 * ZxChat set up and initialization.
 */
@Singleton
public class ChatModule implements Module, ZELinkAPI {

  public static final String MODULE_NAME = "ZxChat";
  private final ChatModuleSwitches            mModuleSwitches;
  private final ZxChatZimlet                  mChatZimlet;
  private final LocalXmppReceiver             mLocalXmppReceiver;
  private final ZimbraChatCondition           mZimbraChatCondition;
  private final ChatStarter                   mChatStarter;
  private final RelationshipsMaker            mRelationshipsMaker;
  private final CountTeamChatEnabledUsers     mCountTeamChatEnabledUsers;
  private final PackageVendor                 mPackageVendor;
  private final Provisioning                  mProvisioning;
  private final ServerConfig                  mServerConfig;

  /**
   * Returns the same map as getHandlerProvider, so handlers added by the populator appear through
   * both.
   */
  @Override
  @Nonnull
  public PapiHandlerProvider getHandlerFactory()
  {
    return mPapiHandlerProviderMap;
  }

  @Inject
  public ChatModule(
    final ZimbraChatCondition zimbraChatCondition,
    final ChatModuleSwitches moduleSwitches,
    final LocalXmppReceiver localXmppReceiver,
    final ZxChatProperties chatProperties,
    final ZxChatZimlet chatZimlet,
    final ChatStarter chatStarter,
    final RelationshipsMaker relationshipsMaker,
    final ChatPapiHandlerPopulator chatPapiHandlerPopulator,
    final CountTeamChatEnabledUsers countTeamChatEnabledUsers,
    final PackageVendor packageVendor,
    final Provisioning provisioning,
    final ConfigProvider configProvider
  )
  {
    mZimbraChatCondition = zimbraChatCondition;
    mChatStarter = chatStarter;
    mRelationshipsMaker = relationshipsMaker;
    mCountTeamChatEnabledUsers = countTeamChatEnabledUsers;
    mPackageVendor = packageVendor;
    mProvisioning = provisioning;
    // The server config is fetched once at construction and reused by each startServerMode call.
    mServerConfig = configProvider.getServerConfig();

    ZELog.core.debug("Creating Chat Module");

    mModuleSwitches = moduleSwitches;

    mLocalXmppReceiver = localXmppReceiver;
    mChatZimlet = chatZimlet;

    // The map field is initialized before this body runs, because Java runs field initializers
    // ahead of constructor code, so populate receives a ready map even though the field is
    // declared below.
    chatPapiHandlerPopulator.populate(mPapiHandlerProviderMap);
  }

  private final PapiHandlerProviderMap mPapiHandlerProviderMap = new PapiHandlerProviderMap();

  @Override
  public void startServerMode()
  {
    // Checks run in order: an installed Zimbra Chat stops startup outright, then the startup flag
    // for the local server must be on, then a network edition also needs the Talk or Connect
    // zimlet before the starter is called.
    if (mZimbraChatCondition.isZimbraChatInstalled()) {
      ZELog.chat.info("Zimbra Chat detected, " + ModuleName.TEAM.getCommercialName() + " won't start");
      return;
    }
    if (mServerConfig.isChatModuleEnabledOnStartup(this.mProvisioning.getLocalServer())) {
      if (this.mPackageVendor.isNetworkEdition() && !this.mZimbraChatCondition
        .isTalkZimletInstalled() && !this.mZimbraChatCondition.isConnectZimletInstalled()) {
        ZELog.core.info(
          "Zimbra Connect package is not installed, " + ModuleName.TEAM.getCommercialName() + " won't start");
        return;
      }
      this.mChatStarter.start();
    }
  }

  public boolean isInitialized()
  {
    // Reports the module switch state, which stop turns off.
    return mModuleSwitches.getModuleSwitch().isOn();
  }

  @Override
  public void stop()
  {
    mModuleSwitches.getModuleSwitch().turnOff();
  }

  @Nonnull
  @Override
  public String getModuleName()
  {
    return MODULE_NAME;
  }


  /**
   * Dispatches the ZELink action found in the request to its handler.
   */
  @Override
  public void execZxLink(ZELinkStream stream, JSONObject request)
    throws Exception
  {
    // Each action is tested by its own if rather than else-if; since the names differ, at most one
    // branch runs, and an unknown action writes no header at all.
    String action = request.getString("action");

    if (action.equals("flushZimletCache")) {
      JSONObject header = new JSONObject();
      header.put("ok", mChatZimlet.doFlushZimletCache());
      stream.writeHeader(header);
    }

    if (action.equals("routeXmppEvent")) {
      // The stanza is processed before the header is written, so the header is sent only if
      // processing returns normally.
      mLocalXmppReceiver.processStanza(request.getString("stanza"));

      JSONObject header = new JSONObject();
      header.put("ok", true);
      stream.writeHeader(header);
    }

    if (action.equals("createGroupRelationships")) {
      String groupName = request.getString("group");

      JSONObject result = mRelationshipsMaker.createGroupRelationships(groupName);
      // The relationships result itself becomes the header, with ok set to true on top of whatever
      // it already holds.
      result.put("ok", true);
      stream.writeHeader(result);
    }

    if (action.equals("createBuddiesRelationship")) {
      Map<String, String> buddies = new HashMap<String, String>();

      for (Map.Entry<String, Object> entry : request.getJSONObject("buddies").entrySet()) {
        // Values are turned into strings with String.valueOf, so a number 42 becomes "42".
        buddies.put(entry.getKey(), String.valueOf(entry.getValue()));
      }

      JSONObject result = mRelationshipsMaker.createBuddiesRelationships(buddies);
      result.put("ok", true);
      stream.writeHeader(result);
    }
  }

  @Override
  public void licenseChanged()
  {
    // The enabled user count is refreshed after a license change only where the module is enabled,
    // matching isEnabled.
    if (!mPackageVendor.isZimbraSuitePlus()) {
      mCountTeamChatEnabledUsers.update();
    }
  }

  @Override
  public boolean isEnabledOnMigMode()
  {
    // The module reports itself as never enabled on mig mode.
    return false;
  }

  @Override
  public void onBootComplete()
  {
  }

  @Override
  public PapiHandlerProviderMap getHandlerProvider()
  {
    return mPapiHandlerProviderMap;
  }

  @Override
  public ServiceSwitchProvider getSwitchProvider()
  {
    return mModuleSwitches;
  }

  public boolean isEnabled()
  {
    return isEnabled(this.mPackageVendor);
  }

  /**
   * The static form lets callers check enablement without a module instance; it is true only when
   * isZimbraSuitePlus is false.
   */
  public static boolean isEnabled(PackageVendor packageVendor)
  {
    return !packageVendor.isZimbraSuitePlus();
  }
}
