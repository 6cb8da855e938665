/*
 * Wraps a DriveUser and presents it as a Server-type principal tied to a hostname and a request
 * id. Most calls delegate to the wrapped user, but the session uuid is the stored request id, and
 * setSessionUuid overwrites it. send passes this wrapper itself to the session manager.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.modules.drive.server.DriveSessionManager;

import java.util.Collection;

public class DriveServerTarget implements DriveUser {
  private final String mHostname;
  private final DriveUser mDriveUser;
  /**
   * Not final because setSessionUuid replaces it.
   */
  private String mRequestId;

  public DriveServerTarget(String hostname, DriveUser driveUser, String requestId) {
    mHostname = hostname;
    mDriveUser = driveUser;
    mRequestId = requestId;
  }

  @Override
  public DriveUserType getType() {
    return DriveUserType.Server;
  }

  @Override
  public String getUuid() {
    return mDriveUser.getUuid();
  }

  @Override
  public String getName() {
    // Returns the wrapped user's uuid, not its name.
    return mDriveUser.getUuid();
  }

  @Override
  public void setSessionUuid(String sessionUuid) {
    mRequestId = sessionUuid;
  }

  @Override
  public Container getCapabilities() {
    return mDriveUser.getCapabilities();
  }

  @Override
  public void send(
      DriveSessionManager driveSessionManager, Container container,
      Optional<DriveRequestId> requestId) {
    // Passes this wrapper rather than the inner user, so the session manager sees a Server-type
    // target.
    driveSessionManager.send(this, container, requestId);
  }

  @Override
  public Collection<String> getInheritedUuids() {
    return mDriveUser.getInheritedUuids();
  }

  @Override
  public Optional<String> getSessionUuid() {
    return Optional.of(mRequestId);
  }

  @Override
  public boolean bypassAcl() {
    // Always false for server targets.
    return false;
  }

  @Override
  public String toString() {
    return "DriveServerTarget{" +
        "mHostname = " + mHostname +
        ", mUser = " + mDriveUser.getUuid() +
        ", mRequestId = " + mRequestId +
        '}';
  }

  /**
   * Unlike getType, which is always Server, this reports the wrapped user's own type.
   */
  public DriveUserType getUserType() {
    return mDriveUser.getType();
  }
}
