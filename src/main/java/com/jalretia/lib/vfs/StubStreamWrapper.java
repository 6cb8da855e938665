package com.jalretia.lib.vfs;

/**
 * Leaves readers and writers as they are.
 */
public class StubStreamWrapper implements StreamWrapper
{
  @Override
  public FileStreamReader wrap(FileStreamReader reader)
  {
    return reader;
  }

  @Override
  public FileStreamWriter wrap(FileStreamWriter writer)
  {
    return writer;
  }
}
