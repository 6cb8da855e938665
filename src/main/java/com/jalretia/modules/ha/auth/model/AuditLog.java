/*
 * An immutable record of one attempt: who made it (user, credential, token), where it came from
 * (address, device, user agent, HTTP origin), what it used (protocol, service name), whether it
 * succeeded and when. Each of the thirteen fields is assigned once in the constructor and only
 * read back through getters. Nothing is validated or normalised here.
 */
package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.AuditCommand;

/**
 * One audit record of an authentication attempt.
 */
public class AuditLog implements AuditCommand {

  private final String serverId;
  private final String tokenId;
  private final String userId;
  private final String credentialId;
  private final String ipAddress;
  private final String deviceId;
  private final String userAgent;
  private final String protocol;
  private final String serviceName;
  private final String httpOrigin;
  /**
   * Stored as one opaque string; this class neither parses it nor checks it.
   */
  private final String rawContext;
  /**
   * A primitive boolean, so an instance always records either success or failure and never an
   * unknown outcome.
   */
  private final boolean successful;
  private final long timestamp;

  /**
   * Eleven String parameters come in a row, so swapping two of them still compiles. Callers must
   * follow the declared order exactly, from serverId through rawContext.
   */
  public AuditLog(
      String serverId,
      String tokenId,
      String userId,
      String credentialId,
      String ipAddress,
      String deviceId,
      String userAgent,
      String protocol,
      String serviceName,
      String httpOrigin,
      String rawContext,
      boolean successful,
      long timestamp) {
    this.serverId = serverId;
    this.tokenId = tokenId;
    this.userId = userId;
    this.credentialId = credentialId;
    this.ipAddress = ipAddress;
    this.deviceId = deviceId;
    this.userAgent = userAgent;
    this.protocol = protocol;
    this.serviceName = serviceName;
    this.httpOrigin = httpOrigin;
    this.rawContext = rawContext;
    this.successful = successful;
    this.timestamp = timestamp;
  }

  public String getServerId() {
    return serverId;
  }

  public String getTokenId() {
    return tokenId;
  }

  public String getUserId() {
    return userId;
  }

  public String getCredentialId() {
    return credentialId;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getHttpOrigin() {
    return httpOrigin;
  }

  public String getRawContext() {
    return rawContext;
  }

  public boolean getSuccessful() {
    return successful;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
