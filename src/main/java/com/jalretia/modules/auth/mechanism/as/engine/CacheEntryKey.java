/*
 * Immutable key pairing an account id with a device id, equal only when both ids match.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import java.util.Objects;

/**
 * Key of a cached mobile authentication: the account and the device it came from.
 */
public class CacheEntryKey {

  private final String mAccountId;
  private final String mDeviceId;

  public CacheEntryKey(String accountId, String deviceId) {
    mAccountId = accountId;
    mDeviceId = deviceId;
  }

  public String getAccountId() {
    return mAccountId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes rather than using instanceof keeps subclass instances unequal to this key;
    // null ids compare equal to null.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CacheEntryKey that = (CacheEntryKey) o;
    return Objects.equals(mAccountId, that.mAccountId) && Objects.equals(mDeviceId, that.mDeviceId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mAccountId, mDeviceId);
  }
}
