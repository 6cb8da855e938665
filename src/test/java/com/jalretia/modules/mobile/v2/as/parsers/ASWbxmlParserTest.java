/*
 * Checks that ASWbxmlParser reads back what WbXmlStreamWriter writes. Tags come back in order with
 * int, string, empty and byte content, then a final end, after which the stream is exhausted. A
 * second test shows that skip passes over a whole nested element.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.modules.mobile.v2.as.encoders.WbXmlStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ASWbxmlParserTest
{
  /**
   * This is the value next returns for an end tag.
   */
  private static final int END = 1;

  @Test
  void whatTheWriterWritesReadsBackAcrossCodePages() throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    writer.writeHeader();
    writer.writeTagWithContent(0x716);
    writer.writeTagWithContent(0x70C, 1);
    // A non-ASCII string must come back unchanged, so the writer and parser have to agree on the
    // text encoding.
    writer.writeTagWithContent(0x712, "Grüße");
    writer.writeTag(0x1E);
    // Stream content is written as bytes and must be read back with readBytes, not readString.
    writer.writeTagWithContent(0x1108, new ByteArrayInputStream(new byte[] { 0, 1, 2 }));
    // The one end closes 0x716, so exactly one END is read and then hasNext is false.
    writer.writeEndTag();

    ASWbxmlParser parser = new ASWbxmlParser(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(0x716, parser.next());
    assertEquals(0x70C, parser.next());
    assertEquals(1, parser.readInt());
    assertEquals(0x712, parser.next());
    assertEquals("Grüße", parser.readString());
    assertEquals(0x1E, parser.next());
    assertFalse(parser.hasContent());
    assertEquals(0x1108, parser.next());
    assertArrayEquals(new byte[] { 0, 1, 2 }, parser.readBytes());
    assertEquals(END, parser.next());
    assertFalse(parser.hasNext());
  }

  @Test
  void skipPassesOverAWholeSubtree() throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    writer.writeHeader();
    writer.writeTagWithContent(0x05);
    writer.writeTagWithContent(0x1C);
    writer.writeTagWithContent(0x0F);
    writer.writeTagWithContent(0x0B, "1");
    writer.writeEndTag();
    writer.writeEndTag();
    writer.writeTagWithContent(0x15, 25);
    // This closes 0x05, which the test never reads.
    writer.writeEndTag();

    ASWbxmlParser parser = new ASWbxmlParser(new ByteArrayInputStream(out.toByteArray()));
    assertEquals(0x05, parser.next());
    assertEquals(0x1C, parser.next());
    // Called right after next returned 0x1C, skip consumes 0x0F, its "1" child and the two ends
    // written after them. This leaves 0x15 as the next tag.
    parser.skip();
    assertEquals(0x15, parser.next());
    assertEquals(25, parser.readInt());
  }
}
