package com.jalretia.modules.mobile.v2.engine.devices;

/**
 * A device as the tracker knows it: the stored info with what only the running server knows,
 * whether it holds a request open now and the heartbeat of its last Ping, and where it connected
 * from and to.
 */
public class FullDeviceInfo extends DbDeviceInfo
{
  private final long   mLastPingTimeout;
  private final boolean mOnline;
  private final String mLastIp;
  private final String mServer;

  public FullDeviceInfo(DbDeviceInfo info, long lastPingTimeout, boolean online, String lastIp, String server)
  {
    super(info.getAccountId(), info.getDeviceId(), info.getDeviceType(), info.getUserAgent(), info.getEasVersion(),
      info.getModel(), info.getImei(), info.getOs(), info.getOsLanguage(), info.getFriendlyName(), info.getPhoneNumber(),
      info.isProvisionable(), info.getStatus(), info.getPolicyKey(), info.getRecoveryPassword(), info.getFirstSeen(),
      info.getLastSeen(), info.getLastProtocolUsage(), 0L, info.getPolicyValues());
    mLastPingTimeout = lastPingTimeout;
    mOnline = online;
    mLastIp = lastIp;
    mServer = server;
  }

  public long getLastPingTimeout()
  {
    return mLastPingTimeout;
  }

  public boolean isOnline()
  {
    return mOnline;
  }

  public String getLastIp()
  {
    return mLastIp;
  }

  public String getServer()
  {
    return mServer;
  }
}
