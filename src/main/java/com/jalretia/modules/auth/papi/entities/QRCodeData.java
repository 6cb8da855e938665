package com.jalretia.modules.auth.papi.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.auth.entities.AuthMethods;
import com.jalretia.modules.auth.papi.entities.contracts.AddCredentialResponseData;

import java.util.List;

/**
 * The content of the QR code an app scans to log in with a new credential: the method, the login
 * and the endpoints to send it to.
 */
public class QRCodeData implements AddCredentialResponseData {

  public static final String JSON_KEY = "qrcode";

  private final AuthMethods authMethod;
  private final AuthPayload payload;
  private final List<String> endpoints;

  public QRCodeData(AuthMethods authMethod, AuthPayload payload, List<String> endpoints) {
    this.authMethod = authMethod;
    this.payload = payload;
    this.endpoints = endpoints;
  }

  @Override
  public String getJsonKey() {
    return JSON_KEY;
  }

  @Override
  public Container toContainer() {
    final Container container = new ContainerImpl();
    container.putString("auth_method", authMethod.getName());
    container.putContainer("payload", payload.toContainer());
    container.putListString("endpoints", endpoints);
    return container;
  }
}
