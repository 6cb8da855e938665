/*
 * An immutable command of a server id and a user id. Unlike RemoveTokensByCredential, it carries
 * no credential id, so nothing limits which of the user's tokens it covers.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TokenCommand;

/**
 * Removes every token of a user.
 */
public class RemoveTokensByUser implements TokenCommand {

  private final String serverId;
  private final String userId;

  public RemoveTokensByUser(
      String serverId,
      String userId) {
    this.serverId = serverId;
    this.userId = userId;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }
}
