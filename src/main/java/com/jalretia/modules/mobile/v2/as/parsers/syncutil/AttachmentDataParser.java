/*
 * Reads attachment add and delete entries into AttachmentData objects through three overloads that
 * nest. The list overload walks the children of an attachments element and creates a fresh object
 * for each ADD or DELETE tag. The object overload then fills it until that child's end tag, and
 * the list overload stamps the tag as its command operation. The single-tag overload maps one
 * field tag to one setter, so a caller that already holds a tag can reuse it.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AttachmentDataParser
{
  public static final int ATTACHMENTS          = 0x110E;
  public static final int ADD                  = 0x111C;
  public static final int DELETE               = 0x111D;
  public static final int CLIENT_ID            = 0x111E;
  public static final int CONTENT              = 0x111F;
  public static final int CONTENT_ID           = 0x1113;
  public static final int CONTENT_LOCATION     = 0x1114;
  public static final int CONTENT_TYPE         = 0x1117;
  public static final int DISPLAY_NAME         = 0x1110;
  public static final int ESTIMATED_DATA_SIZE  = 0x110C;
  public static final int FILE_REFERENCE       = 0x1111;
  public static final int IS_INLINE            = 0x1115;
  public static final int METHOD               = 0x1112;

  /**
   * Convenience entry point that returns a new list; tags other than ADD and DELETE are ignored.
   */
  public List<AttachmentData> parse( ASWbxmlParser parser )
    throws IOException
  {
    List<AttachmentData> attachmentDataList = new LinkedList<AttachmentData>();
    parse( parser, attachmentDataList );

    return attachmentDataList;
  }

  /**
   * Appends to the caller's list, so repeated calls keep earlier entries. No hasContent check is
   * made before the switch.
   */
  public void parse( ASWbxmlParser parser, List<AttachmentData> attachmentDataList )
    throws IOException
  {
    while( parser.hasNext() )
    {
      int tag = parser.next();

      // 1 marks the end of the current element
      if( tag == 1 )
      {
        break;
      }
      else
      {
        switch( tag )
        {
          case ADD:
          case DELETE:
            AttachmentData attachmentData = new AttachmentData();
            parse( parser, attachmentData );
            // Set after the fields are read, so the operation holds the raw tag value, for example
            // 0x111C for an add.
            attachmentData.setCommandOperation( Optional.of( tag ) );
            attachmentDataList.add( attachmentData );
            break;
        }
      }
    }
  }

  /**
   * Consumes tags up to the entry's end tag 1 and hands each one to the tag overload; unknown tags
   * are passed on and ignored there.
   */
  public void parse( ASWbxmlParser parser, AttachmentData attachmentData )
    throws IOException
  {
    while( parser.hasNext() )
    {
      int tag = parser.next();

      if( tag == 1 )
      {
        break;
      }
      else
      {
        parse( parser, attachmentData, tag );
      }
    }
  }

  /**
   * Reads the value only for a listed tag; any other tag reads nothing from the parser.
   */
  public void parse( ASWbxmlParser parser, AttachmentData attachmentData, int tag )
    throws IOException
  {
    switch( tag )
    {
      case CLIENT_ID:
        attachmentData.setClientId( Optional.of( parser.readString() ) );
        break;
      case CONTENT:
        // Content is read as raw bytes rather than as a string.
        attachmentData.setContent( Optional.of( parser.readBytes() ) );
        break;
      case CONTENT_ID:
        attachmentData.setContentId( Optional.of( parser.readString() ) );
        break;
      case CONTENT_LOCATION:
        attachmentData.setContentLocation( Optional.of( parser.readString() ) );
        break;
      case CONTENT_TYPE:
        attachmentData.setContentType( Optional.of( parser.readString() ) );
        break;
      case DISPLAY_NAME:
        attachmentData.setDisplayName( Optional.of( parser.readString() ) );
        break;
      case ESTIMATED_DATA_SIZE:
        attachmentData.setEstimatedDataSize( Optional.of( parser.readInt() ) );
        break;
      case FILE_REFERENCE:
        attachmentData.setFileReference( Optional.of( parser.readString() ) );
        break;
      case IS_INLINE:
        // IsInline carries a boolean value, where 0 means false.
        attachmentData.setIsInline( Optional.of( parser.readInt() != 0 ) );
        break;
      case METHOD:
        attachmentData.setMethod( Optional.of( parser.readInt() ) );
        break;
    }
  }
}
