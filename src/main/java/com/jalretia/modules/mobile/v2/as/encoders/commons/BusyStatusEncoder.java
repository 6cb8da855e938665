/*
 * Maps a FreeBusyStatus to its integer wire value and writes it under tag 1037; getValue is
 * static, so callers can get the number without writing anything.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

import org.openzal.zal.calendar.FreeBusyStatus;

public class BusyStatusEncoder {
  private static final int TAG_BUSYSTATUS = 1037;

  public void encode(AsWriter writer, FreeBusyStatus busyStatus) throws IOException {
    writer.writeTagWithContent(TAG_BUSYSTATUS, getValue(busyStatus));
  }

  public static int getValue(FreeBusyStatus busyStatus) {
    switch (busyStatus) {
      case Busy:
        return 2;
      case BusyTentative:
        return 1;
      case BusyUnavailable:
        return 3;
      // Free and NoData both map to 0; any other constant throws RuntimeException.
      case Free:
      case NoData:
        return 0;
      default:
        throw new RuntimeException();
    }
  }
}
