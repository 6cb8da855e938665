/*
 * Holds one trusted-device record as an immutable value and flattens it into a Container through
 * the nested Encoder. The IP and the device id are each optional, so a record can carry an
 * address, a device id, both or neither. The encoder omits whichever is empty, while account id
 * and expiration are always written.
 */
package com.jalretia.modules.auth.entities;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.Optional;

import static com.jalretia.modules.auth.AuthConstants.FIELD_TRUSTED_DEVICE_ACCOUNT_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TRUSTED_DEVICE_DEVICE_ID;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TRUSTED_DEVICE_IP;
import static com.jalretia.modules.auth.AuthConstants.FIELD_TRUSTED_IP_EXPIRATION_TIMESTAMP;

/**
 * A device or address of an account that skips the second factor until its expiration, in epoch
 * milliseconds; 0 means it never expires.
 */
public class TrustedDevice {

  private final Optional<String> ip;
  private final Optional<String> deviceId;
  private final String           accountId;
  private final long             expiration;

  public TrustedDevice(Optional<String> ip, Optional<String> deviceId, String accountId,
      long expiration) {
    this.ip = ip;
    this.deviceId = deviceId;
    this.accountId = accountId;
    this.expiration = expiration;
  }

  public Optional<String> getIp() {
    return ip;
  }

  public Optional<String> getDeviceId() {
    return deviceId;
  }

  public String getAccountId() {
    return accountId;
  }

  public long getExpiration() {
    return expiration;
  }

  public static class Encoder implements com.jalretia.lib.Encoder<TrustedDevice> {

    @Override
    public Container encode(TrustedDevice trustedDevice) {
      Container container = new ContainerImpl();
      // An empty Optional leaves its key out entirely, so a reader must not expect both the IP key
      // and the device id key.
      trustedDevice.getIp().ifPresent(it -> container.putString(FIELD_TRUSTED_DEVICE_IP, it));
      trustedDevice.getDeviceId()
          .ifPresent(it -> container.putString(FIELD_TRUSTED_DEVICE_DEVICE_ID, it));
      container.putString(FIELD_TRUSTED_DEVICE_ACCOUNT_ID, trustedDevice.getAccountId());
      // The expiration is written as is, 0 included, so readers see the same never-expires marker
      // the class keeps.
      container.putLong(FIELD_TRUSTED_IP_EXPIRATION_TIMESTAMP, trustedDevice.getExpiration());
      return container;
    }
  }
}
