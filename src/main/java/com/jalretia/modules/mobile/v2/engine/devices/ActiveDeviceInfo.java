package com.jalretia.modules.mobile.v2.engine.devices;

import com.jalretia.modules.mobile.easfilter.EasVersion;

/**
 * A device seen at work: when it last made a request, as the tracker records it.
 */
public class ActiveDeviceInfo
{
  private final String     mAccountId;
  private final String     mDeviceId;
  private final long       mLastSeen;

  public ActiveDeviceInfo(String accountId, String deviceId, String deviceType, String userAgent, EasVersion easVersion,
                          long lastSeen)
  {
    mAccountId = accountId;
    mDeviceId = deviceId;
    mLastSeen = lastSeen;
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public String getDeviceId()
  {
    return mDeviceId;
  }

  /**
   * In milliseconds since the epoch.
   */
  public long getLastSeen()
  {
    return mLastSeen;
  }
}
