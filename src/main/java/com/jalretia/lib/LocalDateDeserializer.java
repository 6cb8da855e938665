/*
 * Jackson deserializer that reads a numeric JSON value as a long, converts it through ZEUtils to a
 * UTC date-time and keeps only the LocalDate part.
 */
package com.jalretia.lib;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;

public class LocalDateDeserializer extends StdDeserializer<LocalDate>
{
  public LocalDateDeserializer() {
    this(null);
  }

  public LocalDateDeserializer(Class<ZonedDateTime> vc) {
    super(vc);
  }

  @Override
  public LocalDate deserialize(JsonParser jsonParser,
                               DeserializationContext deserializationContext) throws IOException {
    final JsonNode node = jsonParser.getCodec().readTree(jsonParser);
    // The token must be numeric; its value is narrowed with longValue before the UTC conversion.
    final long dateLong = node.numberValue().longValue();
    return ZEUtils.toZonedDateTimeUTC(dateLong, ZEUtils.UTC_ZONE_ID).toLocalDate();
  }
}
