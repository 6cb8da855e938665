/*
 * Writes the organizer email tag when an address is present and non-empty, and the name tag only
 * in that same case, so a name without an address is dropped.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public class CalendarOrganizerEncoder {
  public static final int TAG_ORGANIZER_EMAIL = 1049;
  public static final int TAG_ORGANIZER_NAME = 1050;

  public void encode(AsWriter writer, Optional<String> organizerAddress, Optional<String> organizerName)
    throws IOException {
    // optValue("") makes a missing value and an empty string behave the same.
    if (!organizerAddress.optValue("").isEmpty()) {
      writer.writeTagWithContent(TAG_ORGANIZER_EMAIL, organizerAddress.getValue());

      if (!organizerName.optValue("").isEmpty()) {
        writer.writeTagWithContent(TAG_ORGANIZER_NAME, organizerName.getValue());
      }
    }
  }
}
