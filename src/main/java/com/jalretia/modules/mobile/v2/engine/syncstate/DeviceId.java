package com.jalretia.modules.mobile.v2.engine.syncstate;

import java.util.Objects;

/**
 * The id a device gives itself in every request.
 */
public class DeviceId
{
  private final String mDeviceId;

  public DeviceId(String deviceId)
  {
    mDeviceId = deviceId;
  }

  /**
   * The form kept in the database and in the keys of the mailbox configuration: the id as the
   * device sends it.
   */
  public String getDatabaseRepresentation()
  {
    return mDeviceId;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof DeviceId && Objects.equals(mDeviceId, ((DeviceId) o).mDeviceId);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(mDeviceId);
  }

  @Override
  public String toString()
  {
    return mDeviceId;
  }
}
