/*
 * An immutable command naming a user whose credentials are all to be removed.
 * NotifyCredentialRepository builds it only after its delegate's deleteAccountCredentials reports
 * a positive count, and stamps serverId with the current server id.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.CredentialCommand;

/**
 * Deletes every credential of a user.
 */
public class DeleteAccountCredentials implements CredentialCommand {

  private final String serverId;
  private final String userId;

  public DeleteAccountCredentials(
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
