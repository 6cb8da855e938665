/*
 * An immutable command built by NotifyCredentialRepository.updateCredential from exactly the
 * arguments it gave its delegate. It is built only after that call returned a positive count, so
 * the fields mirror a change already made locally.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.auth.entities.Credential;
import com.jalretia.modules.ha.auth.command.CredentialCommand;

import java.util.Optional;
import java.util.Set;

/**
 * Changes one credential of a user; an empty enabled or label leaves that field as it is.
 */
public class UpdateCredential implements CredentialCommand {

  private final String serverId;
  private final String userId;
  private final String id;
  private final Optional<Boolean> enabled;
  private final Optional<String> label;
  /**
   * Unlike enabled and label, services is a plain Set with no empty-means-unchanged wrapper. The
   * reference is stored as given, so later changes to the caller's set show through getServices.
   */
  private final Set<Credential.Service> services;

  public UpdateCredential(
      String serverId,
      String userId,
      String id,
      Optional<Boolean> enabled,
      Optional<String> label,
      Set<Credential.Service> services) {
    this.serverId = serverId;
    this.userId = userId;
    this.id = id;
    this.enabled = enabled;
    this.label = label;
    this.services = services;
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

  public Optional<Boolean> getEnabled() {
    return enabled;
  }

  public Optional<String> getLabel() {
    return label;
  }

  public Set<Credential.Service> getServices() {
    return services;
  }
}
