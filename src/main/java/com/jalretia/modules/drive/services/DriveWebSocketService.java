/*
 * Singleton service that attaches both drive websocket initializers to the shared HTTP server on
 * start and detaches them on stop. The guest pattern is registered first; the account pattern also
 * matches guest paths.
 */
package com.jalretia.modules.drive.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.HttpServerService;
import com.jalretia.lib.switches.Service;

@Singleton
public class DriveWebSocketService implements Service
{
  private final HttpServerService    mSocketServerService;
  private final DriveWebSocket mDriveSocketZimbraAccount;
  private final DriveWebSocketGuest mDriveSocketAnonymous;

  @Inject
  public DriveWebSocketService(
    final HttpServerService socketServerService,
    final DriveWebSocket driveSocketZimbraAccount,
    final DriveWebSocketGuest driveSocketAnonymous
  )
  {
    this.mSocketServerService = socketServerService;
    this.mDriveSocketZimbraAccount = driveSocketZimbraAccount;
    this.mDriveSocketAnonymous = driveSocketAnonymous;
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Each pattern maps request paths to the initializer that sets up matching channels.
    mSocketServerService.register(DriveWebSocketGuest.sDriveSocketGuestRegex, mDriveSocketAnonymous);
    mSocketServerService.register(DriveWebSocket.sDriveSocketRegex, mDriveSocketZimbraAccount);
  }

  @Override
  public void stop()
  {
    // Removes the same two patterns start added, in the same order.
    mSocketServerService.unregister(DriveWebSocketGuest.sDriveSocketGuestRegex);
    mSocketServerService.unregister(DriveWebSocket.sDriveSocketRegex);
  }
}
