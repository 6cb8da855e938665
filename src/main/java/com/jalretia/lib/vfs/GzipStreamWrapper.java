package com.jalretia.lib.vfs;

/**
 * Compresses what writers store and decompresses what readers return.
 */
public class GzipStreamWrapper implements StreamWrapper
{
  @Override
  public FileStreamReader wrap(FileStreamReader reader)
  {
    return new GzipStreamReader(reader);
  }

  @Override
  public FileStreamWriter wrap(FileStreamWriter writer)
  {
    return new GzipStreamWriter(writer);
  }
}
