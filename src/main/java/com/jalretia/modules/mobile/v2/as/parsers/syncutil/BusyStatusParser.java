package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.FreeBusyStatus;

/**
 * Reads BusyStatus: 0 free, 1 tentative, 2 busy, 3 out of office. Any other value counts as busy,
 * the value a missing BusyStatus stands for.
 */
public class BusyStatusParser
{
  public FreeBusyStatus parse(ASWbxmlParser parser) throws IOException
  {
    switch (parser.readInt())
    {
      case 0:
        return FreeBusyStatus.Free;
      case 1:
        return FreeBusyStatus.BusyTentative;
      case 3:
        return FreeBusyStatus.BusyUnavailable;
      default:
        return FreeBusyStatus.Busy;
    }
  }
}
