/*
 * A Jackson deserializer that reads a JSON object into a Container one field at a time. It calls
 * itself for nested objects and hands arrays to the list deserializer. The parser may start on the
 * opening brace or already on the first field name. Reading stops at the first token that is not a
 * field name, normally the closing brace.
 */
package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.tordara.jalretia.lib.container.Container;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import java.io.IOException;

public class ContainerDeserializer extends StdDeserializer<IContainer>
{
    public final static ContainerDeserializer instance = new ContainerDeserializer();

    public ContainerDeserializer()
    {
        super(IContainer.class);
    }

    @Override
    public IContainer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
        final IContainer ob = new Container();
        JsonToken t = jp.getCurrentToken();
        // Skipping the brace lets one method serve both top-level calls and the recursive call
        // below, which leaves the parser on the nested object's brace.
        if (t == JsonToken.START_OBJECT) {
            t = jp.nextToken();
        }

        // Each value branch leaves the parser on that value's last token, so nextToken reaches the
        // next field name or the END_OBJECT that ends the loop.
        for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
            String fieldName = jp.getCurrentName();

            t = jp.nextToken();

            switch (t) {
                case START_ARRAY:
                    ob.put(fieldName, IContainer.Value.from(ContainerListDeserializer.instance.deserialize(jp, ctxt)));
                    break;
                case START_OBJECT:
                    ob.put(fieldName, IContainer.Value.from(this.deserialize(jp, ctxt)));
                    break;
                case VALUE_STRING:
                    ob.put(fieldName, IContainer.Value.from(jp.getText()));
                    break;
                case VALUE_NULL:
                    // JSON nulls are dropped, so {"a":null} yields an empty container with no key
                    // "a".
                    break;
                case VALUE_TRUE:
                    ob.put(fieldName, IContainer.Value.from(Boolean.TRUE));
                    break;
                case VALUE_FALSE:
                    ob.put(fieldName, IContainer.Value.from(Boolean.FALSE));
                    break;
                case VALUE_NUMBER_INT:
                    // Integers are always stored as long. A number outside the long range makes
                    // getLongValue throw.
                    ob.put(fieldName, IContainer.Value.from(jp.getLongValue()));
                    break;
                case VALUE_NUMBER_FLOAT:
                    // Floating numbers are kept as their text, so 1.50 is stored as the string
                    // "1.50". No precision is lost, but the value comes back as a String.
                    ob.put(fieldName, IContainer.Value.from(jp.getValueAsString()));
                    break;
                case VALUE_EMBEDDED_OBJECT:
                    throw JsonMappingException.from(jp, "Object embedded in a Container - not supported");
                default:
                    throw JsonMappingException.from(jp, "Urecognized or unsupported JsonToken type: "+t);
            }
        }
        return ob;
    }
}
