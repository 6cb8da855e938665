/*
 * An immutable command of only a server id and a user id, with no device or address field to
 * narrow it. This sets it apart from RemoveTrustedDeviceByDeviceIdOrAccountId.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;

/**
 * Removes every trusted device of a user.
 */
public class RemoveTrustedDeviceByAccountId implements TrustedDeviceCommand {

  private final String serverId;
  private final String userId;

  public RemoveTrustedDeviceByAccountId(
      String serverId,
      String userId) {
    this.serverId = serverId;
    this.userId = userId;
  }

  public String getServerId() {
    return serverId;
  }

  @Override
  public String getUserId() {
    return userId;
  }
}
