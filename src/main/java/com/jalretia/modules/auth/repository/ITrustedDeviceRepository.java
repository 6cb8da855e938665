/*
 * Declares storage for trusted-device entries tied to an account, each with a device id, an IP and
 * an expiration value, plus lookups by account, device id or IP and removals by expiration
 * threshold, by account, or by optional device id or IP.
 */
package com.jalretia.modules.auth.repository;

import com.jalretia.modules.auth.entities.TrustedDevice;

import java.util.List;
import java.util.Optional;

public interface ITrustedDeviceRepository {

  boolean addTrustedDevice(final String accountId, final String trustedDeviceId,
      final String trustedDeviceIp, final long expiration);

  boolean removeTrustedDeviceByExpiration(long expirationThreshold);

  boolean removeTrustedDeviceByAccountId(final String accountId);

  int removeTrustedDeviceByDeviceIdOrAccountId(final String accountId,
      Optional<String> deviceId, Optional<String> ip);

  List<TrustedDevice> getTrustedDeviceByAccountId(final String accountId);

  List<TrustedDevice> getTrustedDeviceByAccountIdAndDeviceId(final String accountId,
      final String deviceId);

  List<TrustedDevice> getTrustedDeviceByAccountIdAndIp(final String accountId, final String ip);
}
