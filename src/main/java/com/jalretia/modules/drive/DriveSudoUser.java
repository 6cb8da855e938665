/*
 * Decorates a DriveUser so every call is forwarded to it unchanged, except bypassAcl, which always
 * returns true.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;

public class DriveSudoUser implements DriveUser {

  private final DriveUser mDriveUser;

  public DriveSudoUser(DriveUser driveUser) {
    this.mDriveUser = driveUser;
  }

  @Override
  public DriveUserType getType() {
    return mDriveUser.getType();
  }

  @Override
  public String getUuid() {
    return mDriveUser.getUuid();
  }

  @Override
  public void setSessionUuid(String sessionUuid) {
    // Changes the wrapped user's session, not a copy held here.
    mDriveUser.setSessionUuid(sessionUuid);
  }

  @Override
  public Container getCapabilities() {
    return mDriveUser.getCapabilities();
  }

  @Override
  public String getName() {
    return mDriveUser.getName();
  }

  @Override
  public void send(
      DriveSessionManager driveSessionManager, Container container,
      Optional<DriveRequestId> operationId) {
    // Forwards to the wrapped user's send, so what is passed to the session manager is decided by
    // the wrapped user, not by this wrapper.
    mDriveUser.send(driveSessionManager, container, operationId);
  }

  @Override
  public Collection<String> getInheritedUuids() {
    return mDriveUser.getInheritedUuids();
  }

  @Override
  public Optional<String> getSessionUuid() {
    return mDriveUser.getSessionUuid();
  }

  @Override
  public boolean bypassAcl() {
    // Always true, whatever the wrapped user returns.
    return true;
  }

}
