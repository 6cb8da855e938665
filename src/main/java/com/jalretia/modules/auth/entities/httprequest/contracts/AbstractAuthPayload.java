package com.jalretia.modules.auth.entities.httprequest.contracts;

import com.jalretia.lib.Container;
import com.jalretia.modules.auth.entities.AuthMethods;

/**
 * What a login request carries for one authentication method: the user it is for and the method's
 * own fields.
 */
public abstract class AbstractAuthPayload {

  private final String user;

  protected AbstractAuthPayload(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public abstract AuthMethods getAuthMethod();

  /**
   * The method's own fields, for LoginRequest.Encoder.
   */
  public abstract Container toContainer();
}
