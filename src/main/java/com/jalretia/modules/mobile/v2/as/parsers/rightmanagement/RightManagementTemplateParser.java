/*
 * Reads the child tags of one rights-management template element from an ASWbxmlParser and builds
 * a RightManagementTemplateData from them. The parser object is shared with the caller, and this
 * method consumes tags up to and including the end marker 1, so the caller's stream moves past the
 * template. Only the id, name and description tags are kept, and every other tag is ignored.
 */
package com.jalretia.modules.mobile.v2.as.parsers.rightmanagement;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class RightManagementTemplateParser {


  /**
   * These codes are compared against the ints returned by parser.next(), and only the three
   * template codes are matched by parser below.
   */
  public static final int RIGHTS_MANAGEMENT_SUPPORT = 0x05;
  public static final int RIGHTS_MANAGEMENT_TEMPLETES = 0x06;
  public static final int RIGHTS_MANAGEMENT_TEMPLETE = 0x07;
  public static final int RIGHTS_MANAGEMENT_LICENSE = 0x08;
  public static final int EDIT_ALLOWED = 0x09;
  public static final int REPLY_ALLOWED = 0x0A;
  public static final int REPLY_ALL_ALLOWED = 0x0B;
  public static final int FORWARD_ALLOWED = 0x0C;
  public static final int MODIFY_RECIPIENTS_ALLOWED = 0x0D;
  public static final int EXTRACT_ALLOWED = 0x0E;
  public static final int PRINT_ALLOWED = 0x0F;
  public static final int EXPORT_ALLOWED = 0x10;
  public static final int PROGRAMMATIC_ACCESS_ALLOWED = 0x11;
  public static final int RM_OWNER = 0x12;
  public static final int CONTENT_EXPIRY_DATE = 0x13;
  public static final int TEMPLETE_ID = 0x14;
  public static final int TEMPLETE_NAME = 0x15;
  public static final int TEMPLETE_DESCRIPTION = 0x16;
  public static final int CONTENT_OWNER = 0x17;
  public static final int REMOVE_RIGHT_MANAGEMENT_DISTRIBUTION = 0x18;




  /**
   * Returns after the end marker 1 or when hasNext turns false, whichever comes first; any field
   * whose tag never appears stays null.
   */
  public RightManagementTemplateData parser(ASWbxmlParser parser) throws IOException {
    int tag;
    String templeteId = null;
    String templeteName = null;
    String templeteDescription = null;

    while (parser.hasNext()) {
      tag = parser.next();

      // end of the current element
      if (tag == 1) {
        break;
      }
      // A tag that matches no case is ignored, and the loop asks for the next tag.
      switch (tag) {
        case TEMPLETE_ID:
          // A repeated tag overwrites the earlier value, so the last occurrence wins.
          templeteId = parser.readString();
          break;
        case TEMPLETE_NAME:
          templeteName = parser.readString();
          break;
        case TEMPLETE_DESCRIPTION:
          templeteDescription = parser.readString();
          break;
      }
    }

    return new RightManagementTemplateData(templeteId,
        templeteName,
        templeteDescription);
  }
}
