/*
 * Configures a Jackson mapper that tolerates unknown input: unrecognised JSON properties are
 * skipped, and unrecognised enum constants become the enum's default or null.
 */
package com.tordara.jalretia.lib.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class KindObjectMapper extends ObjectMapper {
    public KindObjectMapper() {
        this.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        this.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE, true);
        this.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }
}
