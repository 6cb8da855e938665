package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TokenCommand;

/**
 * Turns a token off; sent to replicas of the token's account.
 */
public class DeactivateToken implements TokenCommand {

  private final String serverId;
  private final String tokenId;

  public DeactivateToken(
      String serverId,
      String tokenId) {
    this.serverId = serverId;
    this.tokenId = tokenId;
  }

  public String getServerId() {
    return serverId;
  }

  public String getTokenId() {
    return tokenId;
  }
}
