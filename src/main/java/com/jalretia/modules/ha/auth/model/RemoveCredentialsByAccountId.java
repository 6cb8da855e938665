/*
 * An immutable command with the same two fields as DeleteAccountCredentials but a separate type.
 * NotifyCredentialRepository sends it only after its delegate's removeCredentialsByAccountId
 * reports a positive count.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.CredentialCommand;

/**
 * Removes the credentials of an account.
 */
public class RemoveCredentialsByAccountId implements CredentialCommand {

  private final String serverId;
  private final String userId;

  public RemoveCredentialsByAccountId(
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
