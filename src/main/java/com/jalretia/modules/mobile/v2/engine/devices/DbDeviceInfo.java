/*
 * Adds to a device's self-reported info what the server stores for it: a provisioning flag, a
 * status byte, the policy key and values, the recovery password and the first-seen, last-seen and
 * protocol-usage times. Instances are immutable, so DeviceTracker builds a new one when it has a
 * newer last-seen time. Equality and hashing use only account id and device id. Two snapshots of
 * one device taken at different times are therefore equal and collapse into one entry of a set or
 * map.
 */
package com.jalretia.modules.mobile.v2.engine.devices;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.easfilter.EasVersion;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * A device as kept in the mobile_devices table. The status is 1 active, 2 suspended, 3 wipe
 * requested, 4 wiped, 5 account-only wipe requested, 6 account wiped. Two infos are equal when
 * they name the same device of the same account.
 */
public class DbDeviceInfo extends BasicDeviceInfo
{
  private final boolean       mProvisionable;
  private final byte          mStatus;
  private final long          mPolicyKey;
  private final String        mRecoveryPassword;
  private final ZonedDateTime mFirstSeen;
  /**
   * DeviceTracker.toFull compares this with the in-memory time of the last request, and callers
   * see whichever is later.
   */
  private final ZonedDateTime mLastSeen;
  private final ZonedDateTime mLastProtocolUsage;
  private final String        mPolicyValues;

  public DbDeviceInfo(
    String accountId,
    String deviceId,
    String deviceType,
    String userAgent,
    EasVersion easVersion,
    Optional<String> model,
    Optional<String> imei,
    Optional<String> os,
    Optional<String> osLanguage,
    Optional<String> friendlyName,
    Optional<String> phoneNumber,
    boolean provisionable,
    byte status,
    long policyKey,
    String recoveryPassword,
    ZonedDateTime firstSeen,
    ZonedDateTime lastSeen,
    ZonedDateTime lastProtocolUsage,
    long remoteWipeAck,
    String policyValues
  )
  {
    super(accountId, deviceId, deviceType, userAgent, easVersion, model, imei, os, osLanguage, friendlyName, phoneNumber);
    mProvisionable = provisionable;
    mStatus = status;
    mPolicyKey = policyKey;
    mRecoveryPassword = recoveryPassword;
    mFirstSeen = firstSeen;
    mLastSeen = lastSeen;
    mLastProtocolUsage = lastProtocolUsage;
    mPolicyValues = policyValues;
  }

  public boolean isProvisionable()
  {
    return mProvisionable;
  }

  public byte getStatus()
  {
    return mStatus;
  }

  public long getPolicyKey()
  {
    return mPolicyKey;
  }

  public String getRecoveryPassword()
  {
    return mRecoveryPassword;
  }

  public ZonedDateTime getFirstSeen()
  {
    return mFirstSeen;
  }

  public ZonedDateTime getLastSeen()
  {
    return mLastSeen;
  }

  public ZonedDateTime getLastProtocolUsage()
  {
    return mLastProtocolUsage;
  }

  public String getPolicyValues()
  {
    return mPolicyValues;
  }

  @Override
  public boolean equals(Object o)
  {
    // instanceof lets subclasses such as FullDeviceInfo compare equal to a plain DbDeviceInfo of
    // the same device; null gives false.
    if (!(o instanceof DbDeviceInfo))
    {
      return false;
    }
    DbDeviceInfo that = (DbDeviceInfo) o;
    // Objects.equals treats two null ids as equal, so such infos match each other.
    return Objects.equals(getAccountId(), that.getAccountId()) && Objects.equals(getDeviceId(), that.getDeviceId());
  }

  @Override
  public int hashCode()
  {
    // Built from the same two fields as equals, so equal infos hash alike.
    return Objects.hash(getAccountId(), getDeviceId());
  }
}
