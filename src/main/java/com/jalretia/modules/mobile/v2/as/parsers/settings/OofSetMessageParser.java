/*
 * Reads one Oof message element into an OofSetMessage. The audience comes from whichever of the
 * three applies-to tags appears, the enabled flag from an integer, and the text and body type from
 * strings. After the loop the enabled flag is cleared if no reply text was read.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.events.types.OofAudienceType;
import com.jalretia.modules.mobile.v2.as.events.types.OofBodyType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class OofSetMessageParser {

  public static final int APPLIES_TO_INTERNAL = 0x120E;
  public static final int APPLIES_TO_EXTERNAL_KNOWN = 0x120F;
  public static final int APPLIES_TO_EXTERNAL_UNKNOWN = 0x1210;
  public static final int ENABLED = 0x1211;
  public static final int REPLY_MESSAGE = 0x1212;
  public static final int BODY_TYPE = 0x1213;

  public OofSetMessage parse(ASWbxmlParser parser) throws IOException {
    int tag;
    OofAudienceType audienceType = null;
    // This starts as false rather than null, so the final && below never unboxes a null.
    Boolean enabled = false;
    String replyMessage = null;
    OofBodyType bodyType = null;
    while (parser.hasNext()) {
      tag = parser.next();
      // end of the current element
      if (tag == 1) {
        break;
      }
      switch (tag) {
        // The tag code itself is passed to OofAudienceType.fromCode, and a later applies-to tag
        // overrides an earlier one.
        case APPLIES_TO_INTERNAL:
          audienceType = OofAudienceType.fromCode(tag);
          break;
        case APPLIES_TO_EXTERNAL_KNOWN:
          audienceType = OofAudienceType.fromCode(tag);
          break;
        case APPLIES_TO_EXTERNAL_UNKNOWN:
          audienceType = OofAudienceType.fromCode(tag);
          break;
        case ENABLED:
          enabled = parser.readInt() == 1;
          break;
        case REPLY_MESSAGE:
          try {
            replyMessage = parser.readString();
            // An empty reply text clears a flag set by an earlier enabled tag, but the empty text
            // itself is still kept.
            if (replyMessage.isEmpty()) {
              enabled = false;
            }
            break;
          } catch (RuntimeException e) {
            enabled = false;
            ZELog.mobile.warn(ZEUtils.exceptionToString(e));
            break;
          }
        case BODY_TYPE:
          bodyType = OofBodyType.fromCode(parser.readString());
          break;
        default:
      }
    }
    // For example, enabled read as 1 with no reply tag ends as false, while enabled 1 with the
    // text "Away" stays true.
    enabled = enabled && (replyMessage != null);
    return new OofSetMessage(new Optional<>(audienceType), new Optional<>(enabled),
        new Optional<>(replyMessage), new Optional<>(bodyType));
  }

}
