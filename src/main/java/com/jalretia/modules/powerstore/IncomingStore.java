package com.jalretia.modules.powerstore;

import com.jalretia.lib.vfs.VfsError;

/**
 * The local directory where incoming messages are written before they reach a remote primary
 * volume.
 */
public interface IncomingStore
{
  /**
   * Fails when the directory is missing or not writable.
   */
  void check() throws VfsError;
}
