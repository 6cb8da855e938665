/*
 * Narrows the setters to return VfsPromise, so a method can complete the promise and return it as
 * its Future in one statement. The constructor fixes the failure class to VfsError.
 */
package com.jalretia.lib.vfs;

import com.tordara.jalretia.lib.future.Promise;

/**
 * Promise whose failure type is VfsError.
 */
public class VfsPromise<V> extends Promise<V, VfsError>
{
  public VfsPromise()
  {
    super(VfsError.class);
  }

  @Override
  public VfsPromise<V> setSuccess(V value)
  {
    super.setSuccess(value);
    return this;
  }

  @Override
  public VfsPromise<V> setFailure(Throwable cause)
  {
    super.setFailure(cause);
    return this;
  }
}
