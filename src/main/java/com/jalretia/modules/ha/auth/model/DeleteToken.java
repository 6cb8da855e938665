/*
 * An immutable pair of a server id and a token id. Unlike the credential commands, it carries no
 * user id; the token id alone names its target.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TokenCommand;

/**
 * Deletes one token by its id.
 */
public class DeleteToken implements TokenCommand {

  private final String serverId;
  private final String tokenId;

  public DeleteToken(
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
