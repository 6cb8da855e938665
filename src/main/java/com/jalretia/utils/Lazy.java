package com.jalretia.utils;

import java.util.function.Supplier;

/**
 * A value computed on the first get and kept from then on.
 */
public class Lazy<T>
{
  private final Supplier<T> mSupplier;
  private volatile T mValue;
  private volatile boolean mComputed;

  public Lazy(Supplier<T> supplier)
  {
    mSupplier = supplier;
    mComputed = false;
  }

  public T get()
  {
    if (!mComputed)
    {
      synchronized (this)
      {
        if (!mComputed)
        {
          mValue = mSupplier.get();
          mComputed = true;
        }
      }
    }
    return mValue;
  }
}
