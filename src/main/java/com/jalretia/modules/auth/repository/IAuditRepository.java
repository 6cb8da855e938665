package com.jalretia.modules.auth.repository;

/**
 * The audit trail of authentication and authorization attempts.
 */
public interface IAuditRepository {

  /**
   * Records one attempt; every value but the outcome and the time may be null.
   *
   * @return number of rows written
   */
  int auditLog(String tokenId, String userId, String credentialId, String ipAddress,
      String deviceId, String userAgent, String protocol, String serviceName, String httpOrigin,
      String rawContext, boolean successful, long timestamp);
}
