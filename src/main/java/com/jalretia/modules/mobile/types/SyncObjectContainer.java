package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * A value of a device's request cache kept by the previous synchronization engine, such as the
 * folder list of a Ping.
 */
public class SyncObjectContainer implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Object mValue;

  public SyncObjectContainer(Object value)
  {
    mValue = value;
  }

  public Object getValue()
  {
    return mValue;
  }
}
