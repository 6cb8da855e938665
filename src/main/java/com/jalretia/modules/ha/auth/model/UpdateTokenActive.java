/*
 * An immutable command pairing one token id with the new value of its active flag, plus the server
 * id.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.TokenCommand;

/**
 * Sets the active flag of one token.
 */
public class UpdateTokenActive implements TokenCommand {

  private final String serverId;
  private final String tokenId;
  /**
   * A boxed Boolean, so unlike a primitive it can hold null. getActive returns it as stored, and
   * unboxing a null there would throw a NullPointerException.
   */
  private final Boolean active;

  public UpdateTokenActive(
      String serverId,
      String tokenId,
      Boolean active) {
    this.serverId = serverId;
    this.tokenId = tokenId;
    this.active = active;
  }

  public String getServerId() {
    return serverId;
  }

  public String getTokenId() {
    return tokenId;
  }

  public Boolean getActive() {
    return active;
  }
}
