/*
 * Fans each call out to every writer in the list, in list order, and waits on each future with
 * syncAndGet before starting the next, so the future it returns is already complete. write,
 * truncate and seek stop at the first VfsError and report it, and later writers are not called.
 * close carries on past a failure. With an empty list every call succeeds, and write and close
 * report null.
 */
package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.util.List;

/**
 * Writes the same bytes to several writers, one after the other. What it reports is what the first
 * writer reports.
 */
public class FileStreamWriterAggregator implements FileStreamWriter
{
  /**
   * The order of this list decides which writer is called first and whose WriteInfo is reported.
   */
  private final List<FileStreamWriter> mWriters;

  public FileStreamWriterAggregator(List<FileStreamWriter> writers)
  {
    mWriters = writers;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      WriteInfo first = null;
      for (FileStreamWriter writer : mWriters)
      {
        // Each writer gets the buffer from the same reader index.
        WriteInfo info = writer.write(buffer.duplicate()).syncAndGet();
        // Results of later writers are dropped, but each write is still waited on before the next
        // writer starts.
        if (first == null)
        {
          first = info;
        }
      }
      return promise.setSuccess(first);
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }

  @Override
  public Future<Null, VfsError> truncate(long size)
  {
    VfsPromise<Null> promise = new VfsPromise<>();
    try
    {
      for (FileStreamWriter writer : mWriters)
      {
        writer.truncate(size).syncAndGet();
      }
      // Completes with null, the only value a Null future carries.
      return promise.setSuccess(null);
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }

  @Override
  public Future<Null, VfsError> seek(long position)
  {
    VfsPromise<Null> promise = new VfsPromise<>();
    try
    {
      for (FileStreamWriter writer : mWriters)
      {
        writer.seek(position).syncAndGet();
      }
      return promise.setSuccess(null);
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }

  /**
   * Every writer is closed, even after one fails; the first failure is reported.
   */
  @Override
  public Future<WriteInfo, VfsError> close()
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    WriteInfo first = null;
    VfsError failure = null;
    for (FileStreamWriter writer : mWriters)
    {
      try
      {
        WriteInfo info = writer.close().syncAndGet();
        // A writer whose close fails never sets first, so the next writer that closes does; with
        // writers A, B, C where A fails, B's WriteInfo is kept.
        if (first == null)
        {
          first = info;
        }
      }
      catch (VfsError e)
      {
        if (failure == null)
        {
          failure = e;
        }
      }
    }
    // Any failure wins over a WriteInfo collected from other writers.
    return failure != null ? promise.setFailure(failure) : promise.setSuccess(first);
  }
}
