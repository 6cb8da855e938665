package com.jalretia.modules.mobile.v2.as.requests.stub;

import com.jalretia.modules.mobile.v2.as.requests.DeviceRequestInfo;

/**
 * A device that is neither an iOS device nor Outlook, for tools that fix content outside of a
 * device request.
 */
public class StubDeviceRequestInfo implements DeviceRequestInfo
{
  @Override
  public boolean isiOS()
  {
    return false;
  }

  @Override
  public boolean isOutlook()
  {
    return false;
  }
}
