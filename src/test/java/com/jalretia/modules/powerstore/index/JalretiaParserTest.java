/*
 * Feeds the same short plain-text input through JalretiaParser before, while and after the Tika
 * TextAndCSVParser is disabled, reading the body text each time.
 */
package com.jalretia.modules.powerstore.index;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.csv.TextAndCSVParser;
import org.apache.tika.sax.BodyContentHandler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JalretiaParserTest
{
  /**
   * Each call builds a fresh handler and fresh metadata with content type text/plain, so no state
   * carries between extractions. The result is trimmed of surrounding whitespace.
   */
  private static String extract(JalretiaParser parser) throws Exception
  {
    BodyContentHandler handler = new BodyContentHandler();
    Metadata metadata = new Metadata();
    metadata.set(Metadata.CONTENT_TYPE, "text/plain");
    parser.parse(new ByteArrayInputStream("quarterly report".getBytes(StandardCharsets.UTF_8)), handler, metadata);
    return handler.toString().trim();
  }

  @Test
  void aDisabledParserExtractsNothingUntilEnabledAgain() throws Exception
  {
    JalretiaParser parser = new JalretiaParser();
    assertEquals("quarterly report", extract(parser));

    parser.disableParser(TextAndCSVParser.class);
    // With the text parser disabled nothing is extracted, and enabling it again restores the
    // output.
    assertTrue(extract(parser).isEmpty());

    parser.enableParser(TextAndCSVParser.class);
    assertEquals("quarterly report", extract(parser));
  }
}
