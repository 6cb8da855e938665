/*
 * Carries a login with user name and password and converts between it and a Container with the
 * keys user and password. Instances come only from of or fromContainer, since the constructor is
 * private.
 */
package com.jalretia.modules.auth.entities.httprequest.v1;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.entities.httprequest.contracts.AbstractAuthPayload;

/**
 * A login with user name and password.
 */
public class PasswordPayload extends AbstractAuthPayload {

  public static final String USER = "user";
  public static final String PASSWORD = "password";

  private final String password;

  private PasswordPayload(String user, String password) {
    super(user);
    this.password = password;
  }

  public static PasswordPayload of(String user, String password) {
    return new PasswordPayload(user, password);
  }

  public static PasswordPayload fromContainer(Container container) {
    // Both keys are read with getString, unlike the optional fields of the other payloads.
    return of(container.getString(USER), container.getString(PASSWORD));
  }

  public String getPassword() {
    return password;
  }

  @Override
  public AuthMethods getAuthMethod() {
    return AuthMethods.password();
  }

  @Override
  public Container toContainer() {
    Container container = new ContainerImpl();
    container.putString(USER, getUser());
    // The password is written into the container as given. This container is what
    // LoginRequest.Encoder nests under payload.
    container.putString(PASSWORD, password);
    return container;
  }
}
