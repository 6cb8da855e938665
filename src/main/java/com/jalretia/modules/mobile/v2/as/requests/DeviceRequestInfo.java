package com.jalretia.modules.mobile.v2.as.requests;

/**
 * What content fixes need to know of the device a request comes from.
 */
public interface DeviceRequestInfo
{
  boolean isiOS();

  boolean isOutlook();
}
