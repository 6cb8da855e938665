package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

import java.io.IOException;

/**
 * Failure of a VFS operation. The underlying failure, when there is one, is the cause, and its
 * message is the "message" detail.
 */
public class VfsError extends ZxError
{
  public VfsError(Throwable cause)
  {
    super(ErrorCodes.IO_ERROR);
    initCause(cause);
    setDetail("message", cause == null ? null : cause.getMessage());
  }

  protected VfsError(String message)
  {
    super(ErrorCodes.IO_ERROR);
    setDetail("message", message);
  }

  /**
   * Returns the given throwable itself when it already is a VfsError, else wraps it.
   */
  public static VfsError wrapIfNeeded(Throwable throwable)
  {
    if (throwable instanceof VfsError)
    {
      return (VfsError) throwable;
    }
    return new VfsError(throwable);
  }

  /**
   * An IOException cause is handed back as is; anything else is wrapped in a new IOException.
   */
  public IOException toIOException()
  {
    if (getCause() instanceof IOException)
    {
      return (IOException) getCause();
    }
    return new IOException(getMessage(), this);
  }
}
