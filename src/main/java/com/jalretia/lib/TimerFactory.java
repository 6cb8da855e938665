package com.jalretia.lib;

import com.jalretia.utils.PackageVendor;

import java.util.Timer;

public class TimerFactory
{
  /**
   * Create a new instance of a Timer
   * @param isDaemon a daemon thread
   * @return the new Timer instance
   */
  public Timer create(boolean isDaemon){
    // The thread name comes from the vendor's commercial name. With isDaemon true, the JVM can
    // exit while the timer still runs.
    return new Timer(PackageVendor.sInstance.getCommercialName() + " Timer", isDaemon);
  }
}
