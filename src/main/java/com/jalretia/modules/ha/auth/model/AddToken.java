/*
 * Two final fields, both set by the constructor. Unlike the credential and OTP commands, it has no
 * userId field of its own.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.auth.entities.Token;
import com.jalretia.modules.ha.auth.command.TokenCommand;

/**
 * Adds a token; the token carries its own user id.
 */
public class AddToken implements TokenCommand {

  private final String serverId;
  private final Token token;

  public AddToken(
      String serverId,
      Token token) {
    this.serverId = serverId;
    this.token = token;
  }

  public String getServerId() {
    return serverId;
  }

  public Token getToken() {
    return token;
  }
}
