/*
 * An immutable command for removing a single credential. NotifyCredentialRepository creates it
 * only when the delegate's deleteCredential returned true, with serverId read from the current
 * configuration.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.CredentialCommand;

/**
 * Deletes one credential of a user by its id.
 */
public class DeleteCredential implements CredentialCommand {

  private final String serverId;
  private final String userId;
  /**
   * The credential id, which NotifyCredentialRepository passes in from its credentialId argument.
   */
  private final String id;

  public DeleteCredential(
      String serverId,
      String userId,
      String id) {
    this.serverId = serverId;
    this.userId = userId;
    this.id = id;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }

  public String getId() {
    return id;
  }
}
