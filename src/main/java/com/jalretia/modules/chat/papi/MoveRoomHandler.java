/*
 * Queues an operation that moves a single chat room, given by "room_id", to the server named by
 * "destination". handle rejects an unknown server, and also a server whose room storage is not
 * enabled unless "force" is true. Otherwise the factory builds the operation, the operation
 * manager queues it, and the reply reports its id, the local server name and a monitor command.
 * Unlike the move-all handler, this one leaves the local server's room-store setting untouched.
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
import com.jalretia.modules.chat.operations.MoveRoomOperationFactory;
import com.jalretia.modules.chat.operations.MoveRoomOperationSender;
import com.jalretia.modules.config.papi.ConfigProvider;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Server;

public class MoveRoomHandler extends ZEPAPIHandler
{
  private final Provisioning             mProvisioning;
  private final OperationManager         mOperationManager;
  private final MoveRoomOperationFactory mMoveRoomOperationFactory;
  private final ConfigProvider mConfigProvider;
  private final AttributeList            mAttributeList;

  @Inject
  public MoveRoomHandler(
      Provisioning provisioning,
      OperationManager operationManager,
      MoveRoomOperationFactory moveRoomOperationFactory,
      ConfigProvider configProvider,
      AttributeList attributeList
  )
  {
    mProvisioning = provisioning;
    mOperationManager = operationManager;
    mMoveRoomOperationFactory = moveRoomOperationFactory;
    mConfigProvider = configProvider;
    mAttributeList = attributeList;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context)
      throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    Server server = mProvisioning.getServerByName(
        context.getParameter("destination")
    );
    if (server == null) {
      resp.json().put("ok", false);
      resp.json().put("message", "Cannot find server");
      return resp;
    } else if (!mConfigProvider.getServerConfig().isRoomStoreEnabled(server) && !context.getBoolean("force", false)) {
      resp.json().put("ok", false);
      resp.json().put("message", "Server not enabled to store chat rooms");
      return resp;
    } else {
      MoveRoomOperationSender operation;
      // Notification targets come from the request's "notifications" set.
      operation = mMoveRoomOperationFactory.createSingleMoveRoom(
          context.getParameter("room_id"),
          server,
          context.getSet("notifications")
      );
      // Queuing only schedules the move, so the reply is sent before the room has moved.
      mOperationManager.queueOperation(operation);
      JSONObject response = new JSONObject();
      response.put("operationId", operation.getOperationInfo().getId().toString());
      response.put("server", mProvisioning.getLocalServer().getName());
      // The id object is concatenated directly, giving "zxsuite <command> monitor <id>".
      response.put("monitorCommand", "zxsuite " + ModuleName.TEAM.getModuleCommandName() + " monitor " + operation.getOperationInfo().getId());
      resp.json().put("response", response);
      resp.setOk();
      return resp;
    }
  }
}
