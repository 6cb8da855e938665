/*
 * Holds a new credential's method, user and password and writes them flat into one Container under
 * auth_method, user and password. The response places that container under the text_data key that
 * getJsonKey returns. Unlike QRCodeData, the login is not nested in a payload and no endpoints are
 * included.
 */
package com.jalretia.modules.auth.papi.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.papi.entities.contracts.AddCredentialResponseData;

/**
 * A new credential shown as text: the method, the user and the password.
 */
public class TextCodeData implements AddCredentialResponseData {

  public static final String JSON_KEY = "text_data";

  private final AuthMethods authMethod;
  private final String user;
  private final String password;

  public TextCodeData(AuthMethods authMethod, String user, String password) {
    this.authMethod = authMethod;
    this.user = user;
    this.password = password;
  }

  @Override
  public String getJsonKey() {
    return JSON_KEY;
  }

  @Override
  public Container toContainer() {
    final Container container = new ContainerImpl();
    // The method is written by its getName value, the same as in the QR form.
    container.putString("auth_method", authMethod.getName());
    container.putString("user", user);
    container.putString("password", password);
    return container;
  }
}
