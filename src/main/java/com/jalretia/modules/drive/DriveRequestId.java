/*
 * Identifies a Drive request by the user who sent it and a request id string, and exposes the
 * user's uuid, session and type; equality and hashing use both parts.
 */
package com.jalretia.modules.drive;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;

import java.util.Objects;

public class DriveRequestId {

  private final DriveUser mDriveUser;
  private final String mRequestId;

  public DriveRequestId(DriveUser driveUser,
      String requestId) {
    this.mDriveUser = driveUser;
    this.mRequestId = requestId;
  }

  public String getRequestId() {
    return mRequestId;
  }

  public String getUserUuid() {
    return mDriveUser.getUuid();
  }

  public Optional<String> getSessionUuid() {
    return mDriveUser.getSessionUuid();
  }

  public DriveUserType getUserType() {
    return mDriveUser.getType();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DriveRequestId that = (DriveRequestId) o;
    // Relies on DriveUser's own equals, so two wrappers of equal users with the same id match.
    return Objects.equals(mDriveUser, that.mDriveUser) &&
        Objects.equals(mRequestId, that.mRequestId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mDriveUser, mRequestId);
  }

  /**
   * Returns empty when the container has no "requestId" entry instead of building an id with a
   * missing string.
   */
  public static Optional<DriveRequestId> buildOptional(DriveUser driveUser, Container request) {
    if (request.has("requestId")) {
      return Optional.of(new DriveRequestId(driveUser, request.getString("requestId")));
    } else {
      return Optional.empty();
    }
  }
}
