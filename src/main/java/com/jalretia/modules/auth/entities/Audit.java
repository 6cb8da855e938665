/*
 * Immutable record of one access attempt: client IP, device id, user agent, protocol, service
 * name, outcome and timestamp, where the string fields may be null. Equality and hashing compare
 * all seven fields. The Encoder writes them to a Container under snake_case keys. It leaves out
 * blank or null strings but always writes the outcome and the timestamp.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class Audit {
  private final String ipAddress;
  private final String deviceId;
  private final String userAgent;
  private final String protocol;
  private final String serviceName;
  private final boolean successful;
  private final long timestamp;

  public Audit(String ipAddress, String deviceId, String userAgent, String protocol, String serviceName, boolean successful, long timestamp) {
    this.ipAddress = ipAddress;
    this.deviceId = deviceId;
    this.userAgent = userAgent;
    this.protocol = protocol;
    this.serviceName = serviceName;
    this.successful = successful;
    this.timestamp = timestamp;
  }

  @Nullable
  public String getIpAddress() {
    return this.ipAddress;
  }

  @Nullable
  public String getDeviceId() {
    return this.deviceId;
  }

  @Nullable
  public String getUserAgent() {
    return userAgent;
  }

  @Nullable
  public String getProtocol() {
    return protocol;
  }

  @Nullable
  public String getServiceName() {
    return this.serviceName;
  }

  public boolean isSuccessful() {
    return this.successful;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<Audit> {
    /**
     * Despite the name, StringUtils.isNotBlank also skips empty and whitespace-only values, so ""
     * and " " are left out just like null.
     */
    private void putIfNonNull(ContainerImpl container, String key, String value) {
      if(StringUtils.isNotBlank(value)) {
        container.putString(key, value);
      }
    }

    @Override
    public Container encode(Audit audit) {
      ContainerImpl container = new ContainerImpl();
      // A reader of this container must treat a missing key as absent, because blank strings are
      // never stored.
      putIfNonNull(container, "ip_address", audit.getIpAddress());
      putIfNonNull(container, "device_id", audit.getDeviceId());
      putIfNonNull(container, "user_agent", audit.getUserAgent());
      putIfNonNull(container, "protocol", audit.getProtocol());
      putIfNonNull(container, "service_name", audit.getServiceName());
      container.putBoolean("successful", audit.isSuccessful());
      // The timestamp is written as given; its unit comes from the caller.
      container.putLong("timestamp", audit.getTimestamp());
      return container;
    }
  }

  /**
   * Because equals compares getClass, an instance of a subclass never equals a plain Audit.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Audit audit = (Audit) o;
    return successful == audit.successful && timestamp == audit.timestamp && Objects
      .equals(ipAddress, audit.ipAddress) && Objects.equals(deviceId, audit.deviceId) && Objects
      .equals(userAgent, audit.userAgent) && Objects.equals(protocol, audit.protocol) && Objects
      .equals(serviceName, audit.serviceName);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal audits get equal hash codes.
    return Objects
      .hash(ipAddress, deviceId, userAgent, protocol, serviceName, successful, timestamp);
  }
}
