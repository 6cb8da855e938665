/*
 * An immutable command whose device id and address are Optional. One type therefore covers
 * removing all of a user's trusted devices and removals narrowed by either filter or both.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;

import java.util.Optional;

/**
 * Removes the trusted devices of a user, narrowed by device id and address when given.
 */
public class RemoveTrustedDeviceByDeviceIdOrAccountId implements TrustedDeviceCommand {

  private final String serverId;
  private final String userId;
  /**
   * Empty means no device filter. The field is not checked for null, so callers are expected to
   * pass Optional.empty() rather than null.
   */
  private final Optional<String> deviceId;
  private final Optional<String> ip;

  public RemoveTrustedDeviceByDeviceIdOrAccountId(
      String serverId,
      String userId,
      Optional<String> deviceId,
      Optional<String> ip) {
    this.serverId = serverId;
    this.userId = userId;
    this.deviceId = deviceId;
    this.ip = ip;
  }

  public String getServerId() {
    return serverId;
  }

  @Override
  public String getUserId() {
    return userId;
  }

  public Optional<String> getDeviceId() {
    return deviceId;
  }

  public Optional<String> getIp() {
    return ip;
  }
}
