/*
 * Identifies a waiting device by its account id and device id; ChangesCollector and
 * ChangesPublisher use it as the key of their maps.
 */
package com.jalretia.modules.mobile.v2.engine.notifier;

import com.jalretia.modules.mobile.v2.engine.syncstate.DeviceId;

import java.util.Objects;

/**
 * Names who waits for changes: one device of one account.
 */
public class ObserverKey
{
  private final String   mAccountId;
  private final DeviceId mDeviceId;

  public ObserverKey(String accountId, DeviceId deviceId)
  {
    mAccountId = accountId;
    mDeviceId = deviceId;
  }

  /**
   * Two keys match when both ids are equal, nulls included. hashCode uses the same two fields, as
   * map keys require.
   */
  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ObserverKey))
    {
      return false;
    }
    ObserverKey that = (ObserverKey) o;
    return Objects.equals(mAccountId, that.mAccountId) && Objects.equals(mDeviceId, that.mDeviceId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(mAccountId, mDeviceId);
  }

  @Override
  public String toString()
  {
    return mAccountId + "/" + mDeviceId;
  }
}
