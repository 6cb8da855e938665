/*
 * Reads the children of one BodyPreference element from the WBXML stream into a BodyPreference. It
 * starts from plain text and empty options and overwrites each value as its tag appears.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

/**
 * Reads one BodyPreference element (AirSyncBase).
 */
public class BodyPreferenceParser
{
  public static final int TYPE              = 0x1106;
  public static final int TRUNCATION_SIZE   = 0x1107;
  public static final int ALL_OR_NONE       = 0x1108;
  public static final int PREVIEW           = 0x1118;

  public BodyPreference parse(ASWbxmlParser parser) throws IOException
  {
    BodyPreferenceType type = BodyPreferenceType.PlainText;
    Optional<Integer> truncationSize = Optional.empty();
    Optional<Integer> preview = Optional.empty();
    Optional<Boolean> allOrNone = Optional.empty();

    while (parser.hasNext())
    {
      int tag = parser.next();
      // Tag 1 ends the loop, so reading stops at this element's close and the caller resumes after
      // it.
      if (tag == 1)
      {
        break;
      }
      // Tags without content carry no value and are passed over, keeping the defaults.
      if (!parser.hasContent())
      {
        continue;
      }
      switch (tag)
      {
        case TYPE:
          type = BodyPreferenceType.fromCode(parser.readInt());
          break;
        case TRUNCATION_SIZE:
          truncationSize = Optional.of(parser.readInt());
          break;
        case ALL_OR_NONE:
          // Only a value of 1 gives true; 0 or any other integer gives false.
          allOrNone = Optional.of(parser.readInt() == 1);
          break;
        case PREVIEW:
          preview = Optional.of(parser.readInt());
          break;
        default:
          // Unknown tags have their value read and dropped so the stream stays aligned on the next
          // tag.
          parser.readString();
          break;
      }
    }
    return new BodyPreference(type, truncationSize, preview, allOrNone);
  }
}
