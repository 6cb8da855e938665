/*
 * Groups API versions 1 to 18 into three cache buckets, each with a key and an inclusive min/max
 * range; get picks the first bucket containing a version, so 15 maps to V2 and 19 throws
 * NoSuchElementException.
 */
package com.jalretia.modules.chat.v3.server.caches;

import java.util.Arrays;

public enum ConversationsCacheVersion
{
  V1( 1, 1, 14 ),
  V2( 2, 15, 15 ),
  V3( 3, 16, 18 );

  private final int mKey;
  private final int mMin;
  private final int mMax;

  ConversationsCacheVersion( int key, int min, int max )
  {
    this.mKey = key;
    this.mMin = min;
    this.mMax = max;
  }

  public static ConversationsCacheVersion get( int apiVersion )
  {
    return Arrays.stream( values() )
      .filter( v -> v.mMin <= apiVersion && v.mMax >= apiVersion ).findFirst().get();
  }

  public int getKey()
  {
    return mKey;
  }

  public int getMin()
  {
    return mMin;
  }

  public int getMax()
  {
    return mMax;
  }
}
