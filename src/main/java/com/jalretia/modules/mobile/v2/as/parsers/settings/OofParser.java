/*
 * Sends the Get and Set children of an Oof element to OofGetParser and OofSetParser, then wraps
 * both results in an Oof. The child parsers share this parser's stream and return once they have
 * read their own end marker.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class OofParser {

  private static final int GET = 0x1207;
  private static final int SET = 0x1208;

  public Oof parse(ASWbxmlParser parser) throws IOException {
    int tag;
    OofSet oofSet = null;
    OofGet oofGet = null;
    while (parser.hasNext()) {
      tag = parser.next();
      // end of the current element
      if (tag == 1) {
        break;
      }
      switch (tag) {
        case GET:
          // A new child parser is made for each element, and a repeated Get or Set replaces the
          // earlier result.
          oofGet = new OofGetParser().parse(parser);
          break;
        case SET:
          oofSet = new OofSetParser().parse(parser);
          break;
        default:
      }
    }
    return new Oof(new Optional<>(oofGet), new Optional<>(oofSet));
  }
}
