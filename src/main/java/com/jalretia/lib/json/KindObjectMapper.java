package com.jalretia.lib.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Lenient mapper: unknown properties are ignored, and unknown enum values become the enum's
 * declared default if one exists, else null. java.time values are written and read.
 */
public class KindObjectMapper extends ObjectMapper
{
  public KindObjectMapper()
  {
    this.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
    this.configure( DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true );
    this.configure( DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true );
    this.registerModule( new JavaTimeModule() );
  }
}
