/*
 * One link in a chain of authentication mechanisms. It looks up the request's device in the
 * mailbox's device records and throws DeviceSuspendedAuthenticationException if any record has a
 * blocked status; otherwise it defers to the fallback. setFallback must be called before
 * authenticate, which calls the fallback on every path that does not throw.
 */
package com.jalretia.modules.auth.mechanism.as.engine;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.modules.auth.exceptions.DeviceSuspendedAuthenticationException;
import com.jalretia.modules.auth.exceptions.InvalidAuthenticationException;
import com.jalretia.modules.auth.mechanism.as.AuthenticationMechanism;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.as.requests.ClientRequestInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DbDeviceInfo;
import com.jalretia.modules.mobile.v2.engine.devices.DeviceDbManager;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.List;

import org.openzal.zal.Mailbox;

/**
 * Refuses a device whose synchronization was suspended for the mailbox, or that acknowledged a
 * remote wipe, before any credential is checked; a device not yet known, or in any other status,
 * goes on to the fallback.
 */
public class DeviceStatusCheckMechanism implements AuthenticationMechanism {

  private static final byte STATUS_SUSPENDED = 2;
  private static final byte STATUS_WIPED = 4;
  private static final byte STATUS_ACCOUNT_ONLY_WIPED = 6;

  private final Mailbox mMailbox;
  private final ClientRequestInfo mClientRequestInfo;
  private final DeviceDbManager mDeviceDbManager;
  private AuthenticationMechanism mFallback;

  public DeviceStatusCheckMechanism(Mailbox mailbox, ClientRequestInfo clientRequestInfo,
      DeviceDbManager deviceDbManager) {
    mMailbox = mailbox;
    mClientRequestInfo = clientRequestInfo;
    mDeviceDbManager = deviceDbManager;
  }

  @Override
  public Context authenticate() throws InvalidAuthenticationException {
    final String deviceId = mClientRequestInfo.getDeviceId();
    // Requests with a null or empty device id skip the status check entirely.
    if (deviceId != null && !deviceId.isEmpty()) {
      List<DbDeviceInfo> devices;
      try {
        devices = mDeviceDbManager.readDevicesInfo(mMailbox, deviceId);
      } catch (ZxError error) {
        // If the device records cannot be read, the failure is only logged and the fallback
        // decides, so a read error never blocks the device here.
        ZELog.auth.warn("Unable to read the status of device " + deviceId + ": " + error.getMessage());
        return mFallback.authenticate();
      }
      // Every record returned for the device id is checked, and a single one in STATUS_SUSPENDED,
      // STATUS_WIPED or STATUS_ACCOUNT_ONLY_WIPED refuses the request.
      for (DbDeviceInfo device : devices) {
        byte status = device.getStatus();
        if (status == STATUS_SUSPENDED || status == STATUS_WIPED || status == STATUS_ACCOUNT_ONLY_WIPED) {
          throw new DeviceSuspendedAuthenticationException(mClientRequestInfo.getUsername(), deviceId);
        }
      }
    }
    return mFallback.authenticate();
  }

  @Override
  public void setFallback(AuthenticationMechanism fallbackAuthenticationMechanism) {
    mFallback = fallbackAuthenticationMechanism;
  }

  @Override
  public AuthenticationMechanism getFallback() {
    return mFallback;
  }
}
