/*
 * Pairs a FindResponseStartEvent status with picture bytes wrapped in an Optional; both fields are
 * final and set once in the constructor.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.FindResponseStartEvent;

public class FindResponsePictureData {
  private final FindResponseStartEvent.Status mStatus;
  /**
   * Holds boxed Byte elements, not a primitive byte array.
   */
  private final Optional<Byte[]> mData;

  public FindResponsePictureData(final FindResponseStartEvent.Status status, final Byte[] data) {
    this.mStatus = status;
    this.mData = Optional.of(data);
  }

  public FindResponseStartEvent.Status getStatus() {
    return mStatus;
  }

  public Optional<Byte[]> getData() {
    return mData;
  }
}
