/*
 * Closing event of a find response, carrying a range string and a total count. encode hands this
 * object back to the Encoder so that the overload for this type does the writing.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;

import java.io.IOException;

public class FindResponseEndData implements Event {
  private final String mRange;
  private final int mTotal;

  public FindResponseEndData(final String range, final int total) {
    this.mRange = range;
    this.mTotal = total;
  }

  public String getRange() {
    return mRange;
  }

  public int getTotal() {
    return mTotal;
  }

  @Override
  public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
