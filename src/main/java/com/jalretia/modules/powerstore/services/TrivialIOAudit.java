package com.jalretia.modules.powerstore.services;

import com.jalretia.lib.Error.TrivialIOError;
import com.jalretia.lib.vfs.VfsError;

/**
 * Counts the read and write errors of an operation and tells when they are no longer trivial:
 * addException throws TrivialIOError once the count goes over the allowed number.
 */
public interface TrivialIOAudit
{
  void addException(VfsError error) throws TrivialIOError;

  TrivialIOAudit addProcessedIO(long nOperations);

  void setMaxIOErrors(int maxIOErrors);

  int getMaxIoErrors();
}
