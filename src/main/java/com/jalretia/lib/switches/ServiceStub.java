package com.jalretia.lib.switches;

/**
 * Support class to create quickly a stub for services.
 *
 */
public class ServiceStub implements Service {

  /**
   * Never throws, so starting a stub always succeeds.
   */
  @Override
  public void start() throws ServiceStartException {
    // Do not do anything here!
  }

  @Override
  public void stop() {
    // Do not do anything here!

  }
}
