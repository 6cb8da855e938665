package com.jalretia.modules.mobile.v2.engine.devices;

import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the parties that mirror the mobile_devices table (the device tracker) about each row
 * written or removed, as a container of column name to value.
 */
@Singleton
public class DeviceDbListenerManager
{
  /**
   * One party told about the rows of mobile_devices.
   */
  public interface Listener
  {
    void onInsert(IContainer row);

    void onUpdate(IContainer row);

    void onDelete(IContainer row);
  }

  private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

  public void addListener(Listener listener)
  {
    mListeners.add(listener);
  }

  public void insert(IContainer row)
  {
    for (Listener listener : mListeners)
    {
      try
      {
        listener.onInsert(row);
      }
      catch (RuntimeException e)
      {
        ZELog.mobile.warn("Device listener failed: " + e.getMessage());
      }
    }
  }

  public void update(IContainer row)
  {
    for (Listener listener : mListeners)
    {
      try
      {
        listener.onUpdate(row);
      }
      catch (RuntimeException e)
      {
        ZELog.mobile.warn("Device listener failed: " + e.getMessage());
      }
    }
  }

  public void delete(IContainer row)
  {
    for (Listener listener : mListeners)
    {
      try
      {
        listener.onDelete(row);
      }
      catch (RuntimeException e)
      {
        ZELog.mobile.warn("Device listener failed: " + e.getMessage());
      }
    }
  }
}
