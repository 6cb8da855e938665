/*
 * Builds a list of MailAttachment2 values from an attachments element. The outer loop calls
 * parseAttachment for each ATTACHMENT tag and stops at end tag 1. parseAttachment collects the
 * client id, display name, content and method until its own end tag and wraps each value in an
 * Optional. If the stream ends inside an attachment, CommandParsingFailed is thrown, while the
 * outer loop just returns what it has.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AttachmentsParser
{
  public static final int ATTACHMENTS = 0x110E;
  /**
   * ATTACHMENT shares the value 0x111C that AttachmentDataParser uses for ADD.
   */
  public static final int ATTACHMENT  = 0x111C;
  public static final int DISPLAY_NAME = 0x1110;
  public static final int METHOD = 0x1112;
  public static final int CLIENT_ID = 0x111E;
  public static final int CONTENT = 0x111F;

  public List<MailAttachment2> parse( ASWbxmlParser parser )
    throws IOException
  {
    List<MailAttachment2> attachments = new LinkedList<MailAttachment2>();

    while( parser.hasNext() )
    {
      int tag = parser.next();

      // Tags other than ATTACHMENT and the end tag are skipped here without reading their content.
      if( tag == ATTACHMENT )
      {
        attachments.add( parseAttachment( parser ) );
      }
      // 1 marks the end of the current element
      else if( tag == 1 )
      {
        break;
      }
    }

    return attachments;
  }

  private MailAttachment2 parseAttachment( ASWbxmlParser parser )
    throws IOException
  {
    String clientId = null;
    String displayName = null;
    byte[] content = null;
    Integer method = null;

    while( parser.hasNext() )
    {
      int tag = parser.next();

      // A field whose tag never appeared is passed to Optional.of as null.
      if( tag == 1 )
      {
        return new MailAttachment2(
          Optional.of( clientId ),
          Optional.of( displayName ),
          Optional.of( content ),
          Optional.of( method )
        );
      }
      switch( tag )
      {
        case CLIENT_ID:
          clientId = parser.readString();
          break;
        case CONTENT:
          content = parser.readBytes();
          break;
        case DISPLAY_NAME:
          displayName = parser.readString();
          break;
        case METHOD:
          method = parser.readInt();
          break;
      }
    }

    // Reached only if the stream ends before the attachment's end tag.
    throw new CommandParsingFailed();
  }
}
