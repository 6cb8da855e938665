/*
 * Implements EmailAddressesEncoder with an encode that leaves the writer as it was for any
 * SettingsUserInformationEvent.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public class StubEmailAddressesEncoder implements EmailAddressesEncoder {

  /**
   * The event is never read, so a null event causes no error here.
   */
  @Override
  public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {

  }
}
