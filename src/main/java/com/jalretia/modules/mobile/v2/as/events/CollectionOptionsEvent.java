/*
 * Carries only a BodyPreference given at construction and routes itself to the Encoder overload
 * for this class when written.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public class CollectionOptionsEvent implements Event{

  private final BodyPreference mBodyPreference;

  /**
   * Stores the preference as passed; no value is checked, so null reaches getBodyPreference
   * unchanged.
   */
  public CollectionOptionsEvent(BodyPreference bodyPreference) {
    mBodyPreference = bodyPreference;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException {
    encoder.encode(writer, this);
  }

  public BodyPreference getBodyPreference() {
    return mBodyPreference;
  }
}
