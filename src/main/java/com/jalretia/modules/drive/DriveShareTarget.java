/*
 * Common contract for accounts, groups, anonymous users and servers that can be share targets:
 * identity, type, inherited uuids, session, ACL bypass and message delivery.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;

public interface DriveShareTarget {

  DriveUserType getType();

  String getUuid();

  String getName();

  void send(DriveSessionManager driveSessionManager, Container container,
      Optional<DriveRequestId> requestId);

  Collection<String> getInheritedUuids();

  Optional<String> getSessionUuid();

  /**
   * DriveSudoUser returns true here, and DriveServerTarget returns false.
   */
  boolean bypassAcl();
}
