package com.jalretia.modules.ha.services;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.redolog.RedoLogListener;
import org.openzal.zal.redolog.RedoLogProvider;

/**
 * Registers HA's listeners on the host's redo log, so that each committed mailbox operation
 * reaches them.
 */
@Singleton
public class HARedoLogListenerManager {

  private final RedoLogProvider mRedoLogProvider;

  @Inject
  public HARedoLogListenerManager(RedoLogProvider redoLogProvider) {
    mRedoLogProvider = redoLogProvider;
  }

  public void register(RedoLogListener listener) {
    mRedoLogProvider.addListener(listener);
  }

  public void unregister(RedoLogListener listener) {
    mRedoLogProvider.removeListener(listener);
  }
}
