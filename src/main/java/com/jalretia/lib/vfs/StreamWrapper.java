package com.jalretia.lib.vfs;

/**
 * Decorates the readers and writers that a file opens, e.g. to compress what is stored.
 */
public interface StreamWrapper
{
  FileStreamReader wrap(FileStreamReader reader);

  FileStreamWriter wrap(FileStreamWriter writer);
}
