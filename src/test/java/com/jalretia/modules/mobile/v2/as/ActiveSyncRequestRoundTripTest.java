/*
 * Drives RequestParser end to end. Each test builds a WBXML request body with WbXmlStreamWriter
 * through wbxml, passes it to parse under a command name and checks the typed command that comes
 * back. One test also encodes a FolderSync response through the event classes and reads it back
 * with ASWbxmlParser through read, comparing a flat list of tags and texts. The last test checks
 * that an unknown command name and a malformed body both end in RequestParsingException.
 */
package com.jalretia.modules.mobile.v2.as;

import com.google.inject.Guice;
import com.jalretia.modules.mobile.v2.as.commands.FindCommand;
import com.jalretia.modules.mobile.v2.as.commands.FolderSyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.SettingsCommand;
import com.jalretia.modules.mobile.v2.as.commands.SyncCommand;
import com.jalretia.modules.mobile.v2.as.commands.types.ExecuteSearch;
import com.jalretia.modules.mobile.v2.as.encoders.WbXmlStreamWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.FolderSyncEncoder;
import com.jalretia.modules.mobile.v2.as.events.CollectionsChangesEvent;
import com.jalretia.modules.mobile.v2.as.events.CollectionsSyncedEvent;
import com.jalretia.modules.mobile.v2.as.events.EndEvent;
import com.jalretia.modules.mobile.v2.as.events.StartEvent;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionChange;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionType;
import com.jalretia.modules.mobile.v2.as.events.types.CollectionsSyncStatus;
import com.jalretia.modules.mobile.v2.as.exceptions.RequestParsingException;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.modules.mobile.v2.as.parsers.RequestParser;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.SyncCollection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActiveSyncRequestRoundTripTest
{
  /**
   * The injector is built with no modules, so RequestParser and its dependencies come from Guice's
   * just-in-time bindings. JUnit 5 makes a new test instance per method by default, so each test
   * gets its own injector.
   */
  private final RequestParser mRequestParser = Guice.createInjector().getInstance(RequestParser.class);

  /**
   * Its own interface rather than a Consumer, so the lambdas in the tests may throw IOException
   * from the writer.
   */
  private interface Body
  {
    void write(WbXmlStreamWriter writer) throws IOException;
  }

  /**
   * The header is written before the body, so parse always receives a complete document.
   */
  private static ByteArrayInputStream wbxml(Body body) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    writer.writeHeader();
    body.write(writer);
    return new ByteArrayInputStream(out.toByteArray());
  }

  /**
   * Element tags and texts of a WBXML document, in order; "/" stands for an end.
   */
  private static List<String> read(byte[] document) throws IOException
  {
    List<String> read = new ArrayList<String>();
    ASWbxmlParser parser = new ASWbxmlParser(new ByteArrayInputStream(document));
    while (parser.hasNext())
    {
      // next returns 1 for an end tag, the same END value the parser test asserts.
      int tag = parser.next();
      if (tag == 1)
      {
        read.add("/");
        continue;
      }
      // The hex has no prefix, so the expected lists read "716" rather than "0x716".
      read.add(Integer.toHexString(tag));
      // These three tags are opened with content but hold child elements, not text, so reading a
      // string here would swallow the next child. In the expected list, 716 is followed directly
      // by 70c.
      if (parser.hasContent() && tag != 0x716 && tag != 0x70E && tag != 0x70F)
      {
        read.add(parser.readString());
      }
    }
    return read;
  }

  @Test
  void aFirstFolderSyncIsReadAndAnsweredWithTheFolders() throws Exception
  {
    FolderSyncCommand command = (FolderSyncCommand) mRequestParser.parse("FolderSync", Collections.emptyMap(),
      wbxml(writer -> {
        writer.writeTagWithContent(0x716);
        // The single child carries the text "0", which getSyncKey must return.
        writer.writeTagWithContent(0x712, "0");
        writer.writeEndTag();
      }), false, null);
    assertEquals("0", command.getSyncKey().getValue());

    // The response gets a fresh writer with no writeHeader call, so read parses exactly the bytes
    // that the four events produce.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbXmlStreamWriter writer = new WbXmlStreamWriter(out);
    FolderSyncEncoder encoder = new FolderSyncEncoder();
    // The events run in order Start, Synced, Changes, End through one encoder and writer, and the
    // expected list depends on that order.
    new StartEvent().encode(writer, encoder);
    new CollectionsSyncedEvent("1", CollectionsSyncStatus.Success).encode(writer, encoder);
    new CollectionsChangesEvent(Collections.singletonList(new CollectionChange("2", "Inbox", "0", CollectionType.Inbox)),
      Collections.<CollectionChange>emptyList(), Collections.<String>emptyList()).encode(writer, encoder);
    new EndEvent().encode(writer, encoder);

    // Each tag appears in hex, followed by its text if it has one. The three trailing "/" entries
    // close 70f, 70e and 716 in turn. The change's values "2", "0" and "Inbox" appear as texts
    // under 70f.
    assertEquals(List.of("716", "70c", "1", "712", "1", "70e", "717", "1", "70f", "708", "2", "709", "0", "707", "Inbox",
      "70a", "2", "/", "/", "/"), read(out.toByteArray()));
  }

  @Test
  void aSyncRequestNamesItsCollectionsAndTheirKeys() throws Exception
  {
    SyncCommand command = (SyncCommand) mRequestParser.parse("Sync", Collections.emptyMap(), wbxml(writer -> {
      writer.writeTagWithContent(0x05);
      writer.writeTagWithContent(0x1C);
      writer.writeTagWithContent(0x0F);
      writer.writeTagWithContent(0x0B, "1");
      writer.writeTagWithContent(0x12, "2");
      writer.writeTag(0x13);
      // This is the int overload, read back as getWindowSize 25.
      writer.writeTagWithContent(0x15, 25);
      // The three ends close 0x0F, 0x1C and 0x05, innermost first.
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }), false, collectionId -> ItemType.Email);

    SyncCollection collection = command.getCollections().get(0);
    assertEquals("1", collection.getSyncKey());
    assertEquals("2", collection.getCollectionId());
    assertEquals(25, collection.getWindowSize());
    assertTrue(collection.getChanges().optValue(false));
    // A well-formed body must leave no parsing error flagged, not only fill in the fields.
    assertFalse(command.hasParsingError());
  }

  @Test
  void aFindOfTheAddressListIsRead() throws Exception
  {
    FindCommand command = (FindCommand) mRequestParser.parse("Find", Collections.emptyMap(), wbxml(writer -> {
      writer.writeTagWithContent(0x1905);
      writer.writeTagWithContent(0x1906, "search-1");
      writer.writeTagWithContent(0x1907);
      writer.writeTagWithContent(0x1919);
      writer.writeTagWithContent(0x1909);
      writer.writeTagWithContent(0x190B, "smith");
      // This end closes 0x1909 and the one at 141 closes 0x190C. The last three close 0x1919,
      // 0x1907 and 0x1905.
      writer.writeEndTag();
      writer.writeTagWithContent(0x190C);
      writer.writeTagWithContent(0x190D, "0-9");
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }), false, null);

    ExecuteSearch search = command.getExecuteSearch().getValue();
    assertEquals("search-1", command.getSearchId().getValue());
    assertEquals("smith", search.getFreeText().getValue());
    // No text is written for this flag, so it is true from the element nesting alone.
    assertTrue(search.getGalSearch().getValue());
    assertEquals("0-9", search.getRange().getValue());
  }

  @Test
  void theDevicePasswordASettingsRequestSetsIsRead() throws Exception
  {
    SettingsCommand command = (SettingsCommand) mRequestParser.parse("Settings", Collections.emptyMap(), wbxml(writer -> {
      writer.writeTagWithContent(0x1205);
      writer.writeTagWithContent(0x1214);
      writer.writeTagWithContent(0x1208);
      writer.writeTagWithContent(0x1215, "Recover-1234");
      // These three ends close 0x1208, 0x1214 and 0x1205.
      writer.writeEndTag();
      writer.writeEndTag();
      writer.writeEndTag();
    }), false, null);

    assertEquals("Recover-1234", command.getDevicePassword().getValue());
  }

  @Test
  void anUnknownCommandOrABrokenBodyIsRefused()
  {
    // The command name is checked before any body is needed, so even an empty stream must give
    // RequestParsingException.
    assertThrows(RequestParsingException.class, () -> mRequestParser.parse("Teleport", Collections.emptyMap(),
      new ByteArrayInputStream(new byte[0]), false, null));
    // A hand-written body, not made by wbxml, must also end in RequestParsingException rather than
    // some other error escaping parse.
    assertThrows(RequestParsingException.class, () -> mRequestParser.parse("FolderSync", Collections.emptyMap(),
      new ByteArrayInputStream(new byte[] { 3, 1, 106, 0, 0, 7, 0x56, 0x52, 3, '0' }), false, null));
  }
}
