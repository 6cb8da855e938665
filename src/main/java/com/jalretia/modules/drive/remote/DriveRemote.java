/*
 * Handles "remoteDriveAccessor" by turning the link request into a local drive operation. It
 * rewrites the JSON so the remote action becomes its "type", binds the link stream to a server
 * target for the named account on the local server, and runs the operation through the executor.
 * The stream is registered before execution and unregistered afterwards.
 */
package com.jalretia.modules.drive.remote;

import com.google.inject.Inject;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.ZxLinkRequestHandler;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.core.RoutingTable;
import com.jalretia.modules.drive.DriveOperationExecutor;
import com.jalretia.modules.drive.DriveServerTarget;
import com.jalretia.modules.drive.DriveUser;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.server.DriveSessionManager;

public class DriveRemote implements ZxLinkRequestHandler {

  private final DriveSessionManager       mDriveSessionManager;
  private final DriveOperationExecutor    mDriveOperationExecutor;
  private final DriveUserFactory          mDriveUserFactory;
  private final RoutingTable              mRoutingTable;

  @Inject
  public DriveRemote(
      final DriveSessionManager driveSessionManager,
      final DriveOperationExecutor driveOperationExecutor,
      final DriveUserFactory driveUserFactory,
      final RoutingTable routingTable
  ) {
    this.mDriveSessionManager = driveSessionManager;
    this.mDriveOperationExecutor = driveOperationExecutor;
    this.mDriveUserFactory = driveUserFactory;
    this.mRoutingTable = routingTable;
  }

  @Override
  public boolean match(final String cmd) {
    return "remoteDriveAccessor".equals(cmd);
  }

  @Override
  public void exec(final ZELinkStream zeLinkStream, final JSONObject jsonObject) throws Exception {
    final String requestId = jsonObject.getString("requestId");
    final String account = jsonObject.getString("remote_account");
    final String action = jsonObject.getString("remote_action");
    jsonObject.getString("remote_action");

    // For example, {"requestId":"r1","remote_account":"a","remote_action":"list"} is passed on as
    // {"requestId":"r1","remote_action":"list","type":"list"}.
    jsonObject.remove("remote_account");
    jsonObject.put("type", action);

    final DriveUser target = mDriveUserFactory.createFromZimbraAccountIdOrNameOrAnonymous(account);
    final DriveServerTarget serverTarget = new DriveServerTarget(mRoutingTable.getLocalServer(), target, requestId);

    // Registration ties serverTarget to this link stream in the session manager while the
    // operation runs, and the finally removes it even if execute throws. There is no catch here,
    // so errors propagate to the caller of exec.
    mDriveSessionManager.register(serverTarget, zeLinkStream);
    try {
      mDriveOperationExecutor.execute(serverTarget, jsonObject.toString(), false);
    }
    finally {
      mDriveSessionManager.unregister(serverTarget);
    }
  }

}
