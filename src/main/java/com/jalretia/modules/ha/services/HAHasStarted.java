package com.jalretia.modules.ha.services;

import com.jalretia.lib.switches.Service;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Singleton;

/**
 * Tells whether the HA services are up. It is the last switch of the HA module, so it reads true
 * only once the services before it have started, and false again as soon as the module stops.
 */
@Singleton
public class HAHasStarted implements Service {

  private final AtomicBoolean mStarted = new AtomicBoolean(false);

  @Override
  public void start() {
    mStarted.set(true);
  }

  @Override
  public void stop() {
    mStarted.set(false);
  }

  public boolean hasStarted() {
    return mStarted.get();
  }
}
