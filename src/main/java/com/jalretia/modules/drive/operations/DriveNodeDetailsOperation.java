package com.jalretia.modules.drive.operations;

import com.google.inject.Inject;
import com.jalretia.modules.drive.DriveUserFactory;
import com.jalretia.modules.drive.accessor.DriveAccessorProvider;
import com.jalretia.modules.drive.server.DriveObserverManager;

/**
 * The full details of one node: the same read as the base details, answered as a
 * NodeDetailsResponse, whose creation and creator fields reach the client.
 */
public class DriveNodeDetailsOperation extends DriveNodeBaseDetailsOperation {

  @Inject
  public DriveNodeDetailsOperation(
      final DriveAccessorProvider driveAccessorProvider,
      final DriveUserFactory driveUserFactory,
      final DriveObserverManager driveObserverManager
  ) {
    super(driveAccessorProvider, driveUserFactory, driveObserverManager);
  }

  @Override
  protected String getResponseType() {
    return "NodeDetailsResponse";
  }
}
