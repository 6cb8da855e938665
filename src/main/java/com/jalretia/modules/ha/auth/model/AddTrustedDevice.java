/*
 * An immutable value whose five fields are set once in the constructor and only read back through
 * getters. Nothing is validated, so a null passed in comes back out unchanged.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;

/**
 * Trusts a device, by id and address, for a user until the expiration.
 */
public class AddTrustedDevice implements TrustedDeviceCommand {

  private final String serverId;
  private final String deviceId;
  private final String ip;
  private final String userId;
  private final long expiration;

  public AddTrustedDevice(
      String serverId,
      String deviceId,
      String ip,
      String userId,
      long expiration) {
    this.serverId = serverId;
    this.deviceId = deviceId;
    this.ip = ip;
    this.userId = userId;
    this.expiration = expiration;
  }

  public String getServerId() {
    return serverId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getIp() {
    return ip;
  }

  /**
   * Implements the TrustedDeviceCommand accessor, so code holding only the interface can still
   * read the user.
   */
  @Override
  public String getUserId() {
    return userId;
  }

  public long getExpiration() {
    return expiration;
  }
}
