/*
 * Carries one credential with the user id and server id it goes with. All three fields are final,
 * set only by the constructor and read through plain getters.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.ha.auth.command.CredentialCommand;

/**
 * Adds one credential to a user.
 */
public class AddCredential implements CredentialCommand {

  private final String serverId;
  private final String userId;
  private final Credential credentials;

  public AddCredential(
      String serverId,
      String userId,
      Credential credentials) {
    this.serverId = serverId;
    this.userId = userId;
    this.credentials = credentials;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }

  public Credential getCredentials() {
    return credentials;
  }
}
