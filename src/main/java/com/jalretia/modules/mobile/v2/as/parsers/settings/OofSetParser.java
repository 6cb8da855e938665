/*
 * Reads an Oof Set element into an OofSet. It takes the state as an integer, parses the start and
 * end times from ISO strings and moves them into the system default zone. Each message child goes
 * to OofSetMessageParser, which reads from the same stream up to that message's end marker. A bad
 * date is logged and skipped instead of failing the whole parse.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.events.types.OofBodyType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class OofSetParser {

  private static final int OOF_STATE = 0x120A;
  private static final int START_TIME = 0x120B;
  private static final int END_TIME = 0x120C;
  private static final int OOF_MESSAGE = 0x120D;

  public OofSet parse(ASWbxmlParser parser) throws IOException {
    int tag;
    OofSet.OofStateType oofState = null;
    OofBodyType bodyType = null;
    ZonedDateTime startTime = null;
    ZonedDateTime endTime = null;
    List<OofSetMessage> oofMessages = new ArrayList<>();
    while (parser.hasNext()) {
      tag = parser.next();

      // end of the current element
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case OOF_STATE:
          // An unknown state code becomes DISABLED through OofStateType.getValue.
          oofState = OofSet.OofStateType.getValue(parser.readInt());
          break;
        case START_TIME:
          try {
            // The value passes through an Instant, so the moment in time is kept and only the zone
            // changes to ZEUtils.SYSTEM_DEFAULT_ZONE_ID.
            startTime = removeMilliseconds(ZEUtils.toZonedDateTimeFromISO(parser.readString()))
                .toInstant()
                .atZone(ZEUtils.SYSTEM_DEFAULT_ZONE_ID);
            break;
          } catch (DateTimeException e) {
            ZELog.mobile.warn(ZEUtils.exceptionToString(e));
            break;
          }
        case END_TIME:
          try {
            endTime = removeMilliseconds(ZEUtils.toZonedDateTimeFromISO(parser.readString()))
                .toInstant()
                .atZone(ZEUtils.SYSTEM_DEFAULT_ZONE_ID);
            break;
          } catch (DateTimeException e) {
            ZELog.mobile.warn(ZEUtils.exceptionToString(e));
            break;
          }
        case OOF_MESSAGE:
          oofMessages.add(new OofSetMessageParser().parse(parser));
          break;
        default:
      }
    }
    // The three values may still be null here when their tags were absent or could not be parsed;
    // the message list is copied into a new ArrayList.
    return new OofSet(
        Optional.of(oofState),
        Optional.of(startTime),
        Optional.of(endTime),
        new ArrayList<>(oofMessages));
  }

  /*
   * Truncates the date to millisecond precision.
   * */
  private ZonedDateTime removeMilliseconds(ZonedDateTime date) {
    // Only digits below the millisecond are dropped, so for example 10:00:00.123456Z becomes
    // 10:00:00.123Z.
    return date.truncatedTo(ChronoUnit.MILLIS);
  }
}
