/*
 * Opening event of a find response: a status plus a store name, encoded through the same Encoder
 * callback as the other find events.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.events.Event;
import com.jalretia.modules.mobile.v2.as.events.FindResponseStartEvent;

import java.io.IOException;

public class FindResponseStartData implements Event {
  /**
   * Every instance reports this store; the constructor takes no store argument, so a different
   * store would need a new constructor.
   */
  private static final String STORE_MAILBOX = "Mailbox";
  private final String mStore;
  private final FindResponseStartEvent.Status mStatus;

  public FindResponseStartData(final FindResponseStartEvent.Status status) {
    this.mStore = STORE_MAILBOX;
    this.mStatus = status;
  }

  public String getStore() {
    return mStore;
  }

  public FindResponseStartEvent.Status getStatus() {
    return mStatus;
  }

  @Override
  public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }
}
