package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.WriteInfo;
import com.tordara.jalretia.lib.future.Future;

import io.netty.buffer.ByteBuf;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Utils;

/**
 * Passes everything to another writer and updates the given digests with the same bytes. close()
 * adds each digest, in file-system-safe Base64 and keyed by its algorithm name, to what the other
 * writer reports.
 */
public class FileStreamWriterDigestCalculator implements FileStreamWriter
{
  private final FileStreamWriter mDestination;
  private final MessageDigest[]  mDigests;

  public FileStreamWriterDigestCalculator(FileStreamWriter destination, MessageDigest... digests)
  {
    mDestination = destination;
    mDigests = digests;
  }

  @Override
  public Future<WriteInfo, VfsError> write(ByteBuf buffer)
  {
    for (MessageDigest digest : mDigests)
    {
      digest.update(buffer.nioBuffer());
    }
    return mDestination.write(buffer);
  }

  @Override
  public Future<Null, VfsError> truncate(long size)
  {
    return mDestination.truncate(size);
  }

  @Override
  public Future<Null, VfsError> seek(long position)
  {
    return mDestination.seek(position);
  }

  @Override
  public Future<WriteInfo, VfsError> close()
  {
    VfsPromise<WriteInfo> promise = new VfsPromise<>();
    try
    {
      WriteInfo info = mDestination.close().syncAndGet();
      Map<String, String> digests = new HashMap<>(info.getDigests());
      for (MessageDigest digest : mDigests)
      {
        digests.put(digest.getAlgorithm(), Utils.encodeFSSafeBase64(digest.digest()));
      }
      info.setDigests(digests);
      return promise.setSuccess(info);
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
  }
}
