package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * A number of a device's request cache kept by the previous synchronization engine, such as the
 * heartbeat of a Ping.
 */
public class SyncObjectInteger implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Integer mValue;

  public SyncObjectInteger(Integer value)
  {
    mValue = value;
  }

  public Object getValue()
  {
    return mValue;
  }
}
