package com.jalretia.modules.mobile.v2.engine.devices;

import com.jalretia.modules.mobile.easfilter.EasVersion;

/**
 * A device seen at work: when it last made a request, as the tracker records it.
 */
public class ActiveDeviceInfo
{
  private final String     mAccountId;
  private final String     mDeviceId;
  private final String     mDeviceType;
  private final String     mUserAgent;
  private final EasVersion mEasVersion;
  private final long       mLastSeen;

  public ActiveDeviceInfo(String accountId, String deviceId, String deviceType, String userAgent, EasVersion easVersion,
                          long lastSeen)
  {
    mAccountId = accountId;
    mDeviceId = deviceId;
    mDeviceType = deviceType;
    mUserAgent = userAgent;
    mEasVersion = easVersion;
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

  public String getDeviceType()
  {
    return mDeviceType;
  }

  public String getUserAgent()
  {
    return mUserAgent;
  }

  public EasVersion getEasVersion()
  {
    return mEasVersion;
  }

  /**
   * In milliseconds since the epoch.
   */
  public long getLastSeen()
  {
    return mLastSeen;
  }
}
