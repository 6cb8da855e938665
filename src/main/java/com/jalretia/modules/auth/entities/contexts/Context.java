package com.jalretia.modules.auth.entities.contexts;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import static com.jalretia.modules.auth.AuthConstants.FIELD_DEVICE_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_HTTP_ORIGIN;
import static com.jalretia.modules.auth.AuthConstants.FIELD_IP_ADDRESS;
import static com.jalretia.modules.auth.AuthConstants.FIELD_PROTOCOL;
import static com.jalretia.modules.auth.AuthConstants.FIELD_SERVICE_NAME;
import static com.jalretia.modules.auth.AuthConstants.FIELD_USER_AGENT;

/**
 * Where an authentication or authorization request comes from: the service it is for, the
 * transport, the client's address, device and user agent, the origin and the endpoint it reached.
 * Its text form is its container as JSON, which is what the audit stores as raw context.
 */
public class Context {

  public static final String DEVICE_MODEL = "device_model";
  public static final String ENDPOINT = "endpoint";

  /**
   * Keys of the host's authentication context map, read by MapContextExtractor and written by
   * toZimbraContext.
   */
  public static final String ZIMBRA_CONTEXT_ORIGINAL_IP = "originalIp";
  public static final String ZIMBRA_CONTEXT_USER_AGENT = "userAgent";
  public static final String ZIMBRA_CONTEXT_DEVICE_ID = "deviceId";
  public static final String ZIMBRA_CONTEXT_PROTOCOL = "protocol";
  public static final String ZIMBRA_CONTEXT_SERVICE = "service";

  /**
   * At most five characters: the audit column holding it is VARCHAR(5).
   */
  public enum TransportProtocol {
    HTTP,
    HTTPS,
    LDAP,
    SOAP,
    NONE
  }

  private final String            service;
  private final TransportProtocol transportProtocol;
  private final Optional<String>  originalAddress;
  private final Optional<String>  deviceId;
  private final Optional<String>  userAgent;
  private final Optional<String>  deviceModel;
  private final String            httpOrigin;
  private final String            endpoint;

  public Context(String service, TransportProtocol transportProtocol,
      Optional<String> originalAddress, Optional<String> deviceId, Optional<String> userAgent,
      Optional<String> deviceModel, String httpOrigin, String endpoint) {
    this.service = service;
    this.transportProtocol = transportProtocol;
    this.originalAddress = originalAddress;
    this.deviceId = deviceId;
    this.userAgent = userAgent;
    this.deviceModel = deviceModel;
    this.httpOrigin = httpOrigin;
    this.endpoint = endpoint;
  }

  public String service() {
    return service;
  }

  public TransportProtocol transportProtocol() {
    return transportProtocol;
  }

  public Optional<String> originalAddress() {
    return originalAddress;
  }

  public Optional<String> deviceId() {
    return deviceId;
  }

  public Optional<String> userAgent() {
    return userAgent;
  }

  public Optional<String> deviceModel() {
    return deviceModel;
  }

  public String httpOrigin() {
    return httpOrigin;
  }

  public String getEndpoint() {
    return endpoint;
  }

  public Container toContainer() {
    Container container = new ContainerImpl();
    container.putString(FIELD_SERVICE_NAME, service);
    container.putString(FIELD_PROTOCOL, transportProtocol.name());
    originalAddress.ifPresent(it -> container.putString(FIELD_IP_ADDRESS, it));
    deviceId.ifPresent(it -> container.putString(FIELD_DEVICE_ID, it));
    userAgent.ifPresent(it -> container.putString(FIELD_USER_AGENT, it));
    deviceModel.ifPresent(it -> container.putString(DEVICE_MODEL, it));
    container.putString(FIELD_HTTP_ORIGIN, httpOrigin);
    container.putString(ENDPOINT, endpoint);
    return container;
  }

  /**
   * Reads what toContainer writes. The token's extra information has the same keys, so it reads as
   * a context too; absent service and protocol read as "" and NONE.
   */
  public static Context fromContainer(Container container) {
    return new Context(
        container.optString(FIELD_SERVICE_NAME, ""),
        TransportProtocol.valueOf(container.optString(FIELD_PROTOCOL, TransportProtocol.NONE.name())),
        Optional.ofNullable(container.optString(FIELD_IP_ADDRESS, null)),
        Optional.ofNullable(container.optString(FIELD_DEVICE_ID, null)),
        Optional.ofNullable(container.optString(FIELD_USER_AGENT, null)),
        Optional.ofNullable(container.optString(DEVICE_MODEL, null)),
        container.optString(FIELD_HTTP_ORIGIN, ""),
        container.optString(ENDPOINT, "")
    );
  }

  /**
   * The host's authentication context for the same request.
   */
  public Map<String, Object> toZimbraContext() {
    Map<String, Object> context = new HashMap<>();
    originalAddress.ifPresent(it -> context.put(ZIMBRA_CONTEXT_ORIGINAL_IP, it));
    userAgent.ifPresent(it -> context.put(ZIMBRA_CONTEXT_USER_AGENT, it));
    deviceId.ifPresent(it -> context.put(ZIMBRA_CONTEXT_DEVICE_ID, it));
    context.put(ZIMBRA_CONTEXT_PROTOCOL, transportProtocol.name());
    context.put(ZIMBRA_CONTEXT_SERVICE, service);
    return context;
  }

  @Override
  public String toString() {
    return toContainer().toJsonString();
  }
}
