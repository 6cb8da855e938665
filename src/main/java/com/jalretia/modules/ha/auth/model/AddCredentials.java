/*
 * Like AddCredential, but it carries a list. The list passed in is stored as given and handed back
 * by getCredentials, so later changes the caller makes to it show through the command.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.ha.auth.command.CredentialCommand;

import java.util.List;

/**
 * Adds several credentials to a user at once.
 */
public class AddCredentials implements CredentialCommand {

  private final String serverId;
  private final String userId;
  private final List<Credential> credentials;

  public AddCredentials(
      String serverId,
      String userId,
      List<Credential> credentials) {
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

  public List<Credential> getCredentials() {
    return credentials;
  }
}
