package com.jalretia.modules.backup.operations.coherency;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

/**
 * The corrupted files handler of a check that fixes nothing: every error goes on to the next
 * handler, so it is only collected.
 */
public class DoNothingCorruptedBackupFilesHandler implements CorruptedBackupFilesHandler
{
  @Override
  public boolean _handleException(Throwable exception, Function<Throwable, Boolean> writeOperation) throws Throwable
  {
    throw exception;
  }

  @Override
  public int getCountHandledFiles()
  {
    return 0;
  }

  @Override
  public long getWrittenSize()
  {
    return 0;
  }

  @Override
  public Set<String> getNewDigests()
  {
    return Collections.emptySet();
  }
}
