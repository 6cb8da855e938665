/*
 * Builds a JSONArray from a Jackson token stream by reading tokens up to the matching END_ARRAY
 * and appending one element per value token. Nested arrays recurse into this same deserialize
 * method, and nested objects go to JSONObjectDeserializer.instance. Scalars are appended as
 * strings, Booleans, Numbers, null or embedded objects.
 */
package com.tordara.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalretia.lib.json.JSONArray;

import java.io.IOException;

public class JSONArrayDeserializer
    extends StdDeserializer<JSONArray>
{
    /**
     * Shared instance; the class has no fields of its own, so one object can serve every call.
     */
    public final static JSONArrayDeserializer instance = new JSONArrayDeserializer();

    public JSONArrayDeserializer()
    {
        super(JSONArray.class);
    }
    /**
     * Expects the parser to be on the START_ARRAY token already, because the loop first advances
     * past it. On return the parser sits on this array's END_ARRAY, which lets a recursive call
     * for a nested array hand control back to the outer loop at the right place.
     */
    @Override
    public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException
    {
        JSONArray array = new JSONArray();
        JsonToken t = null;
        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {

            switch(t)
            {
                case START_ARRAY:
                    array.put(deserialize(jp, ctxt));
                    break;
                case START_OBJECT:
                    array.put(JSONObjectDeserializer.instance.deserialize(jp, ctxt));
                    break;
                case VALUE_STRING:
                    array.put(jp.getText());
                    break;
                case VALUE_NULL:
                    array.put((Object)null);
                    break;
                case VALUE_TRUE:
                    array.put(Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    array.put(Boolean.FALSE);
                    break;
                case VALUE_NUMBER_INT:
                    array.put(jp.getNumberValue());
                    break;
                case VALUE_NUMBER_FLOAT:
                    array.put(jp.getNumberValue());
                    break;
                case VALUE_EMBEDDED_OBJECT:
                    array.put(jp.getEmbeddedObject());
                    break;
                default:
                    // Any other token, such as a FIELD_NAME or END_OBJECT, has no place as an
                    // array element and ends deserialization with a mapping error.
                    throw JsonMappingException.from(jp, "Urecognized or unsupported JsonToken type: " + t);
            }
        }
        return array;
    }
}
