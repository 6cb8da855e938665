/*
 * Assisted-injection factory: Guice supplies the injected dependencies, and create supplies the
 * map name and requester for each new CleanClusterOperation.
 */
package com.jalretia.modules.config.operations;

import com.google.inject.assistedinject.Assisted;

public interface CleanConfigOperationFactory
{
  public CleanClusterOperation create(@Assisted("mapName") String mapName,
                                      @Assisted("requester") String requester);
}
