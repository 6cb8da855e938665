/*
 * Reads attachment entries in the 2.5 layout, whose tag values differ from those in
 * AttachmentsParser, into MailAttachment objects. parse loops over the attachments element,
 * delegates each ATTACHMENT tag to parseAttachment and stops at end tag 1. parseAttachment keeps
 * the name, display name, size and method as they arrive and builds the object at its end tag,
 * passing null for any field it did not see. If the stream ends inside an entry, it throws
 * CommandParsingFailed.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AttachmentsParser25
{
  //2.5 Attachments
  public static final int ATTACHMENT            = 0x205;
  public static final int ATTACHMENTS           = 0x206;
  public static final int ATT_NAME              = 0x207;
  public static final int ATT_SIZE              = 0x208;
  public static final int ATT_METHOD            = 0x20A;
  public static final int DYSPLAY_NAME          = 0x210;

  public List<MailAttachment> parse( ASWbxmlParser wbxmlParser ) throws IOException
  {
    List<MailAttachment> attachments = new LinkedList<MailAttachment>();

    while( wbxmlParser.hasNext() )
    {
      int tag = wbxmlParser.next();

      // Other tags at this level are skipped without reading.
      if( tag == ATTACHMENT )
      {
        attachments.add( parseAttachment( wbxmlParser ) );
      }
      // 1 marks the end of the current element
      else if( tag == 1 )
      {
        break;
      }
    }

    return attachments;
  }

  private MailAttachment parseAttachment( ASWbxmlParser wbxmlParser ) throws IOException
  {
    String displayName = null;
    Integer attSize = null;
    String attName = null;
    Integer attMethod = null;

    while( wbxmlParser.hasNext() )
    {
      int tag = wbxmlParser.next();

      if( tag == 1 )
      {
        return new MailAttachment( attName, displayName, attSize, attMethod );
      }
      switch( tag )
      {
        case DYSPLAY_NAME:
          displayName = wbxmlParser.readString();
          break;

        // Size and method are read as integers; a repeated tag overwrites the earlier value.
        case ATT_SIZE:
          attSize = wbxmlParser.readInt();
          break;

        case ATT_NAME:
          attName = wbxmlParser.readString();
          break;

        case ATT_METHOD:
          attMethod = wbxmlParser.readInt();
          break;
      }
    }

    // Only reached when hasNext fails before the entry's end tag.
    throw new CommandParsingFailed();
  }
}
