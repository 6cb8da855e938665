/*
 * Writes one note's fields as children of whatever element the caller has open, in a fixed order:
 * Subject, a Body container, the message class, an optional last-change date and an optional
 * Categories container. Each container it opens, it also closes.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.data.NoteEventData;

import java.io.IOException;

/**
 * Writes a note: subject, body as plain text, message class, last change and categories.
 */
public class NoteApplicationDataEncoder
{
  private static final int TAG_SUBJECT            = 0x1705;
  private static final int TAG_MESSAGE_CLASS      = 0x1706;
  private static final int TAG_LAST_MODIFIED_DATE = 0x1707;
  private static final int TAG_CATEGORIES         = 0x1708;
  private static final int TAG_CATEGORY           = 0x1709;
  private static final int TAG_BODY               = 0x110A;
  private static final int TAG_TYPE               = 0x1106;
  private static final int TAG_ESTIMATED_SIZE     = 0x110C;
  private static final int TAG_DATA               = 0x110B;

  public void encode(AsWriter writer, NoteEventData note) throws IOException
  {
    // A null subject still writes a Subject element, with empty content.
    writer.writeTagWithContent(TAG_SUBJECT, note.getSubject() == null ? "" : note.getSubject());
    String body = note.getBody() == null ? "" : note.getBody();
    writer.writeTagWithContent(TAG_BODY);
    writer.writeTagWithContent(TAG_TYPE, 1);
    // The size is String.length, a count of UTF-16 chars rather than bytes, and the body is
    // written in full with no truncation.
    writer.writeTagWithContent(TAG_ESTIMATED_SIZE, body.length());
    writer.writeTagWithContent(TAG_DATA, body);
    writer.writeEndTag();
    writer.writeTagWithContent(TAG_MESSAGE_CLASS, "IPM.StickyNote");
    // A null date writes no element at all.
    if (note.getLastModifiedDate() != null)
    {
      writer.writeTagWithContent(TAG_LAST_MODIFIED_DATE, ZEUtils.toStringDate(note.getLastModifiedDate(), false));
    }
    // Null or empty categories skip the wrapper entirely, so no empty Categories element appears.
    if (note.getCategories() != null && !note.getCategories().isEmpty())
    {
      writer.writeTagWithContent(TAG_CATEGORIES);
      writer.writeTagWithContent(TAG_CATEGORY, note.getCategories());
      writer.writeEndTag();
    }
  }
}
