/*
 * Reads a JSON array into a ContainerList, adding one element for each non-null value. Nested
 * arrays become nested lists through recursion, and nested objects are handed to
 * ContainerDeserializer, so a mixed tree of lists and containers is rebuilt with the same shape.
 */
package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.tordara.jalretia.lib.container.ContainerList;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.io.IOException;

@SuppressWarnings("rawtypes")
public class ContainerListDeserializer extends StdDeserializer<IContainerList>
{
    public final static ContainerListDeserializer instance = new ContainerListDeserializer();

    public ContainerListDeserializer()
    {
        super(IContainerList.class);
    }

    /**
     * Reads the array the parser sits on, with the same value rules as ContainerDeserializer:
     * integers become long, floats their text, and nulls are dropped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public IContainerList deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
    {
        final ContainerList list = new ContainerList<>();
        JsonToken t;
        // The parser must sit on the array's START_ARRAY when this is called. Each pass moves the
        // parser forward first, so the loop stops at this array's own END_ARRAY. For example, with
        // [1,[2],3] the inner START_ARRAY recurses, the recursion consumes up to the inner
        // END_ARRAY, and this loop resumes at 3.
        while ((t = jp.nextToken()) != JsonToken.END_ARRAY) {
            switch (t) {
                case START_ARRAY:
                    list.add(deserialize(jp, ctxt));
                    break;
                case START_OBJECT:
                    list.add(ContainerDeserializer.instance.deserialize(jp, ctxt));
                    break;
                case VALUE_STRING:
                    list.add(jp.getText());
                    break;
                case VALUE_NULL:
                    // Null values add nothing, so [1,null,2] yields a list of two elements.
                    break;
                case VALUE_TRUE:
                    list.add(Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    list.add(Boolean.FALSE);
                    break;
                case VALUE_NUMBER_INT:
                    // Every integer is stored as a Long, whatever its size; an integer outside the
                    // long range makes getLongValue throw.
                    list.add(jp.getLongValue());
                    break;
                case VALUE_NUMBER_FLOAT:
                    list.add(jp.getValueAsString());
                    break;
                default:
                    throw JsonMappingException.from(jp, "Urecognized or unsupported JsonToken type: " + t);
            }
        }
        return list;
    }
}
