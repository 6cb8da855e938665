/*
 * Queues one operation that moves all chat rooms off the local server. handle records whether the
 * local server currently stores rooms and switches that off. It then picks target servers: either
 * the single "destination" server, checked for existence and room-store permission, or every
 * mailbox server with room storage enabled, in random order. With at least one target,
 * MoveRoomOperationFactory builds the operation and OperationManager queues it. The reply carries
 * the operation id, the local server name and a monitor command, while the move itself runs later,
 * outside this call.
 */
package com.jalretia.modules.chat.papi;

import com.google.inject.Inject;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationManager;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIHandler;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.chat.operations.MoveAllRoomOperationSender;
import com.jalretia.modules.chat.operations.MoveRoomOperationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Server;

public class MoveAllRoomHandler extends ZEPAPIHandler
{
  private final Provisioning             mProvisioning;
  private final OperationManager         mOperationManager;
  private final MoveRoomOperationFactory mMoveRoomOperationFactory;
  private final ServerConfig             mServerConfig;
  private final AttributeList            mAttributeList;

  @Inject
  public MoveAllRoomHandler(
      Provisioning provisioning,
      OperationManager operationManager,
      MoveRoomOperationFactory moveRoomOperationFactory,
      ServerConfig serverConfig,
      AttributeList attributeList
  )
  {
    mProvisioning = provisioning;
    mOperationManager = operationManager;
    mMoveRoomOperationFactory = moveRoomOperationFactory;
    mServerConfig = serverConfig;
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    List<Server> servers = new ArrayList<>();
    // the local server stops accepting rooms before they are moved away
    boolean localRoomStoreWasEnabled = mServerConfig.isRoomStoreEnabled(mProvisioning.getLocalServer());
    mServerConfig.setAttribute(mProvisioning.getLocalServer(), mAttributeList.roomStoreEnabled, false);
    // Room storage is already disabled on the local server at this point. A destination rejected
    // below restores its previous value.
    if (context.containsParameter("destination")) {
      Server givenServer = mProvisioning.getServerByName(
          context.getParameter("destination")
      );
      if (givenServer == null) {
        mServerConfig.setAttribute(mProvisioning.getLocalServer(), mAttributeList.roomStoreEnabled, localRoomStoreWasEnabled);
        resp.json().put("ok", false);
        resp.json().put("message", "Cannot find server");
        return resp;
      } else if (!mServerConfig.isRoomStoreEnabled(givenServer) && !context.getBoolean("force", false)) {
        mServerConfig.setAttribute(mProvisioning.getLocalServer(), mAttributeList.roomStoreEnabled, localRoomStoreWasEnabled);
        resp.json().put("ok", false);
        resp.json().put("message", "Server not enabled to store chat rooms");
        return resp;
      } else {
        servers.add(givenServer);
      }
    } else {
      // Only servers running the mailbox service and with room storage enabled are candidates.
      servers.addAll(
          mProvisioning.getAllServers(ProvisioningImp.SERVICE_MAILBOX).stream()
              .filter(mServerConfig::isRoomStoreEnabled)
              .collect(Collectors.toList())
      );
      // Shuffling gives the operation a random server order on each call.
      Collections.shuffle(servers);
    }
    // The list can be empty here only when no destination was given and no server qualified, since
    // a given destination either returns early or is added.
    if (servers.size() == 0) {
      resp.json().put("ok", false);
      resp.json().put("message", "No server has the attribute roomChatEnabled set to true, therefore the operation " +
                                 "cannot continue.");
      return resp;
    } else {
      // The "notifications" set from the request is passed through to the operation.
      MoveAllRoomOperationSender operation = mMoveRoomOperationFactory.createMoveAllRooms(
          servers,
          context.getSet("notifications")
      );
      mOperationManager.queueOperation(operation);
      JSONObject response = new JSONObject();
      response.put("operationId", operation.getOperationInfo().getId().toString());
      response.put("server", mProvisioning.getLocalServer().getName());
      // The monitor command is built from the TEAM module command name and the operation id, in
      // the form "zxsuite <command> monitor <id>".
      response.put("monitorCommand", "zxsuite " + ModuleName.TEAM.getModuleCommandName() + " monitor " + operation.getOperationInfo().getId().toString());
      resp.json().put("response", response);
      resp.setOk();
      return resp;
    }
  }
}
