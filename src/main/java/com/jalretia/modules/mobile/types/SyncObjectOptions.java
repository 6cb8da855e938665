/*
 * Holds, in final fields filled only by the constructor, the options of one collection from an old
 * request cache, with getters and a single null test for the filter.
 */
package com.jalretia.modules.mobile.types;

import java.io.Serializable;

/**
 * The options of a collection as the previous synchronization engine kept them in a device's
 * request cache. The filter is the filter type code sent by the device.
 */
public class SyncObjectOptions implements Serializable
{
  /**
   * Changing this value makes instances serialized under it unreadable.
   */
  private static final long serialVersionUID = 1L;

  private final SyncObjectBodyPreference mBodyPreference;
  private final String                   mClassName;
  /**
   * The MIME fields and the truncation are boxed and may be null; no has-method covers them, so
   * callers test for null themselves.
   */
  private final Integer                  mMIMESupport;
  private final Integer                  mMIMETruncation;
  private final Long                     mFilterMilliseconds;
  private final Integer                  mTruncation;

  public SyncObjectOptions(SyncObjectBodyPreference bodyPreference, String className, Integer mimeSupport,
                           Integer mimeTruncation, Long filterMilliseconds, Integer truncation)
  {
    mBodyPreference = bodyPreference;
    mClassName = className;
    mMIMESupport = mimeSupport;
    mMIMETruncation = mimeTruncation;
    mFilterMilliseconds = filterMilliseconds;
    mTruncation = truncation;
  }

  public SyncObjectBodyPreference getBodyPreference()
  {
    return mBodyPreference;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public Integer getMIMESupport()
  {
    return mMIMESupport;
  }

  public Integer getMIMETruncation()
  {
    return mMIMETruncation;
  }

  /**
   * Tells whether a filter value was stored at all; getRawFilterMilliseconds returns it unchanged,
   * null included.
   */
  public boolean hasFilterMilliseconds()
  {
    return mFilterMilliseconds != null;
  }

  public Long getRawFilterMilliseconds()
  {
    return mFilterMilliseconds;
  }

  public Integer getTruncation()
  {
    return mTruncation;
  }
}
