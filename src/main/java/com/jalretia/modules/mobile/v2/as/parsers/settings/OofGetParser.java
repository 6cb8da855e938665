/*
 * Reads the children of an Oof Get element and keeps only the body type, which
 * OofBodyType.fromCode converts from its string code.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.events.types.OofBodyType;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class OofGetParser {
  /**
   * This is the same code as BODY_TYPE in OofSetMessageParser.
   */
  private static final int BODY_TYPE = 0x1213;

  public OofGet parse(ASWbxmlParser parser) throws IOException {
    int tag;
    OofBodyType oofBodyType = null;
    while (parser.hasNext()) {
      tag = parser.next();
      // end of the current element
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case BODY_TYPE:
          oofBodyType = OofBodyType.fromCode(parser.readString());
          break;
        default:
      }
    }
    // The loop stops at the end marker 1 without reading a further token, so OofParser's loop goes
    // on from the next tag.
    return new OofGet(new Optional<>(oofBodyType));
  }

}
