package com.jalretia.modules.mobile.v2.engine.devices;

import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the parties that mirror the mobile_devices table (the device tracker, the HA replica producer) about each row
 * written or removed, as a container of column name to value.
 */
@Singleton
public class DeviceDbListenerManager
{
  /**
   * One party told about the rows of mobile_devices.
   */
  public interface DeviceDbListener
  {
    void OnInsert(IContainer row);

    void OnUpdate(IContainer row);

    void OnDelete(IContainer row);
  }

  private final List<DeviceDbListener> mListeners = new CopyOnWriteArrayList<DeviceDbListener>();

  public void register(DeviceDbListener listener)
  {
    mListeners.add(listener);
  }

  public void unregister(DeviceDbListener listener)
  {
    mListeners.remove(listener);
  }

  public void insert(IContainer row)
  {
    for (DeviceDbListener listener : mListeners)
    {
      try
      {
        listener.OnInsert(row);
      }
      catch (RuntimeException e)
      {
        ZELog.mobile.warn("Device listener failed: " + e.getMessage());
      }
    }
  }

  public void update(IContainer row)
  {
    for (DeviceDbListener listener : mListeners)
    {
      try
      {
        listener.OnUpdate(row);
      }
      catch (RuntimeException e)
      {
        ZELog.mobile.warn("Device listener failed: " + e.getMessage());
      }
    }
  }

  public void delete(IContainer row)
  {
    for (DeviceDbListener listener : mListeners)
    {
      try
      {
        listener.OnDelete(row);
      }
      catch (RuntimeException e)
      {
        ZELog.mobile.warn("Device listener failed: " + e.getMessage());
      }
    }
  }
}
