/*
 * Implements LastMailActionEncoder with an encode that writes nothing to the writer.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.types.MailAction;

import java.io.IOException;

public class StubLastMailActionEncoder implements LastMailActionEncoder {

  /**
   * Present and absent Optional values give the same empty result, since lastMailAction is never
   * inspected.
   */
  @Override
  public void encode(AsWriter writer, Optional<MailAction> lastMailAction) throws IOException {

  }
}
