package com.jalretia.modules.auth.papi.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

/**
 * The login an app reads from a credential's QR code: user and password.
 */
public class AuthPayload {

  private final String user;
  private final String password;

  public AuthPayload(String user, String password) {
    this.user = user;
    this.password = password;
  }

  public Container toContainer() {
    final Container container = new ContainerImpl();
    container.putString("user", user);
    container.putString("password", password);
    return container;
  }
}
