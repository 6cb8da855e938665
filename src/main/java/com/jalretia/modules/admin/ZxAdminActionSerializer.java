/*
 * Writes a ZxAdminAction as a flat JSON object with six keys in a fixed order. The keys match the
 * property names of the class's JsonCreator constructor, so the output reads back into an equal
 * action.
 */
package com.jalretia.modules.admin;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ZxAdminActionSerializer extends JsonSerializer<ZxAdminAction> {

  @Override
  public void serialize(ZxAdminAction zxAdminAction,
                        JsonGenerator jsonGenerator,
                        SerializerProvider serializerProvider)
      throws IOException, JsonProcessingException {
    jsonGenerator.writeStartObject();
    jsonGenerator.writeStringField("admin", zxAdminAction.mAdmin);
    jsonGenerator.writeStringField("action", zxAdminAction.mAction);
    // writeBooleanField takes a primitive boolean, so mOutcome is unboxed here.
    jsonGenerator.writeBooleanField("outcome", zxAdminAction.mOutcome);
    jsonGenerator.writeStringField("clientip", zxAdminAction.clientIP);
    jsonGenerator.writeNumberField("timestamp", zxAdminAction.mTimeStamp);
    // The map is handed to Jackson's general object serialization, which produces a nested JSON
    // object of string pairs.
    jsonGenerator.writeObjectField("info", zxAdminAction.mActionInfo);
    jsonGenerator.writeEndObject();
  }

  @Override
  public Class<ZxAdminAction> handledType() {
    // Reports the handled type so this serializer can be registered for ZxAdminAction.
    return ZxAdminAction.class;
  }
}
