/*
 * Builds a JSONObject from a JSON object. Null values are kept as null entries, and numbers keep
 * the type Jackson parsed. Nested arrays go to JSONArrayDeserializer and nested objects are read
 * by recursion. JsonOrgModule registers the shared instance.
 */
package com.tordara.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalretia.lib.json.JSONObject;

import java.io.IOException;

public class JSONObjectDeserializer
    extends StdDeserializer<JSONObject>
{
    public final static JSONObjectDeserializer instance = new JSONObjectDeserializer();

    public JSONObjectDeserializer()
    {
        super(JSONObject.class);
    }

    @Override
    public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException
    {
        JSONObject ob = new JSONObject();
        // The parser may sit on START_OBJECT or already on the first field name.
        JsonToken t = jp.getCurrentToken();
        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }
        // The loop ends at the first token that is not a field name, normally END_OBJECT. For an
        // empty {} the loop body never runs and an empty object is returned.
        for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
            String fieldName = jp.getCurrentName();
            t = jp.nextToken();
            switch (t) {
                case START_ARRAY:
                    ob.put(fieldName, JSONArrayDeserializer.instance.deserialize(jp, ctxt));
                    break;
                case START_OBJECT:
                    // The recursive call starts on the nested START_OBJECT and returns with the
                    // parser on that object's END_OBJECT. The loop's nextToken then moves on to
                    // the next field of this object.
                    ob.put(fieldName, deserialize(jp, ctxt));
                    break;
                case VALUE_STRING:
                    ob.put(fieldName, jp.getText());
                    break;
                case VALUE_NULL:
                    // The cast makes the call resolve to the put overload that takes an Object.
                    // The key is kept with a null value, whereas the container list reader drops
                    // nulls.
                    ob.put(fieldName, (Object) null);
                    break;
                case VALUE_TRUE:
                    ob.put(fieldName, Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    ob.put(fieldName, Boolean.FALSE);
                    break;
                case VALUE_NUMBER_INT:
                case VALUE_NUMBER_FLOAT:
                    // getNumberValue returns the type Jackson parsed. With default settings, 5
                    // gives an Integer, 5000000000 a Long and 1.5 a Double.
                    ob.put(fieldName, jp.getNumberValue());
                    break;
                case VALUE_EMBEDDED_OBJECT:
                    ob.put(fieldName, jp.getEmbeddedObject());
                    break;
                default:
                    throw JsonMappingException.from(jp, "Urecognized or unsupported JsonToken type: " + t);
            }
        }
        return ob;
    }
}
