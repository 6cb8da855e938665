/*
 * Reads one base attachment element into a BaseAttachment, collecting the display name, file
 * reference, method, content id, content location and inline flag until end tag 1. Tags without
 * content and tags not listed are skipped, and fields never seen are passed as null.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class BaseAttachmentParser
{
  public static final int BASE_ATTACHMENTS = 0x110E;
  public static final int BASE_ATTACHMENT = 0x110F;
  public static final int DISPLAY_NAME = 0x1110;
  public static final int FILE_REFERENCE = 0x1111;
  public static final int METHOD = 0x1112;
  public static final int CONTENT_ID = 0x1113;
  public static final int CONTENT_LOCATION = 0x1114;
  public static final int IS_IN_LINE = 0x1115;

  /**
   * If the stream ends before the end tag, the fields read so far are still returned instead of
   * failing.
   */
  public BaseAttachment parse( ASWbxmlParser parser )
    throws IOException
  {
    String displayName = null;
    String fileReference = null;
    String contentId = null;
    String contentLocation = null;
    Integer method = null;
    Boolean isInLine = null;

    while( parser.hasNext() )
    {
      int tag = parser.next();
      // 1 marks the end of the current element
      if( tag == 1 )
      {
        break;
      }
      else if( parser.hasContent() )
      {
        switch( tag )
        {
          case DISPLAY_NAME:
            displayName = parser.readString();
            break;
          case FILE_REFERENCE:
            fileReference = parser.readString();
            break;
          case METHOD:
            method = parser.readInt();
            break;
          case CONTENT_ID:
            contentId = parser.readString();
            break;
          case CONTENT_LOCATION:
            contentLocation = parser.readString();
            break;
          case IS_IN_LINE:
            // Only exactly 1 counts as inline; 0 and any other value give false, unlike
            // AttachmentDataParser, where any nonzero value is true.
            isInLine = parser.readInt() == 1;
            break;
        }
      }
    }

    return new BaseAttachment( displayName, fileReference, contentId, contentLocation, method, isInLine );
  }
}
