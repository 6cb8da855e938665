/*
 * An immutable command that limits a token removal to one user and one credential. Both ids travel
 * with a server id, and all three are fixed at construction and only read back through getters.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TokenCommand;

/**
 * Removes the tokens a user got through one credential.
 */
public class RemoveTokensByCredential implements TokenCommand {

  private final String serverId;
  private final String userId;
  private final String credentialId;

  public RemoveTokensByCredential(
      String serverId,
      String userId,
      String credentialId) {
    this.serverId = serverId;
    this.userId = userId;
    this.credentialId = credentialId;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }

  public String getCredentialId() {
    return credentialId;
  }
}
