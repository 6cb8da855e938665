package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * The body preference of a collection as the previous synchronization engine kept it in a
 * device's request cache: the body type code and the truncation size, if any.
 */
public class SyncObjectBodyPreference implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final int     mType;
  private final Integer mTruncationSize;

  public SyncObjectBodyPreference(int type, Integer truncationSize)
  {
    mType = type;
    mTruncationSize = truncationSize;
  }

  public int getType()
  {
    return mType;
  }

  public boolean hasTruncationSize()
  {
    return mTruncationSize != null;
  }

  public Integer getTruncationSize()
  {
    return mTruncationSize;
  }
}
