/*
 * A Jackson serializer that writes a container as a JSON object with one field per key. Plain and
 * typed output share serializeContents, which picks a writer by each value's runtime class. Nested
 * containers and lists go back through this serializer or the list serializer, five boxed types
 * are written directly, and anything else goes to Jackson's default serialization.
 */
package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.container.contracts.IContainerList;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Iterator;

public class ContainerSerializer extends StdSerializer<IContainer>
{
    public final static ContainerSerializer instance = new ContainerSerializer();

    public ContainerSerializer()
    {
        super(IContainer.class);
    }

    @Override
    public void serialize(IContainer value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
            JsonGenerationException
    {
            // The braces come from here. serializeContents writes each field name before its
            // value, so the object stays well-formed.
            jgen.writeStartObject();
            serializeContents(value, jgen, provider);
            jgen.writeEndObject();
    }

    @Override
    public void serializeWithType(IContainer value, JsonGenerator jgen, SerializerProvider provider, TypeSerializer typeSer) throws IOException,
            JsonGenerationException
    {
        // With polymorphic typing, the type serializer writes the braces along with the type id,
        // so only the fields are written in between.
        typeSer.writeTypePrefixForObject(value, jgen);
        serializeContents(value, jgen, provider);
        typeSer.writeTypeSuffixForObject(value, jgen);
    }

    @Override
    public JsonNode getSchema(SerializerProvider provider, Type typeHint) throws JsonMappingException
    {
        // The schema describes only an optional object, with no per-field properties.
        return createSchemaNode("object", true);
    }

    protected void serializeContents(IContainer value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException
    {
        String key;
        Object ob;
        final Iterator<?> it = value.keySet().iterator();

        while (it.hasNext()) {
            // The cast assumes every key is a String. Any other key type throws
            // ClassCastException.
            key = (String)it.next();
            ob = value.get(key);
            jgen.writeFieldName(key);

            // A null value makes getClass throw NullPointerException, so every stored value must
            // be non-null.
            Class<?> cls = ob.getClass();
            if (cls == IContainer.class) {
                serialize((IContainer)ob, jgen, provider);
                continue;
            } else if (cls == IContainerList.class) {
                ContainerListSerializer.instance.serialize((IContainerList)ob, jgen, provider);
                continue;
            } else if (cls == String.class) {
                jgen.writeString((String)ob);
                continue;
            } else if (cls == Integer.class) {
                jgen.writeNumber((Integer)ob);
                continue;
            } else if (cls == Long.class) {
                jgen.writeNumber((Long)ob);
                continue;
            } else if (cls == Boolean.class) {
                jgen.writeBoolean((Boolean)ob);
                continue;
            } else if (cls == Double.class) {
                jgen.writeNumber((Double)ob);
                continue;
            } else if (cls == IContainerList.class) {
                ContainerListSerializer.instance.serialize((IContainerList)ob, jgen, provider);
                continue;
            } else if (IContainer.class.isAssignableFrom(cls)) {
                serialize((IContainer)ob, jgen, provider);
                continue;
            } else if (IContainerList.class.isAssignableFrom(cls)) {
                ContainerListSerializer.instance.serialize((IContainerList)ob, jgen, provider);
                continue;
            } else {
                // Remaining values, for example a Float or a BigDecimal, are written by whatever
                // serializer the provider resolves for their runtime class.
                provider.defaultSerializeValue(ob, jgen);
            }
        }
    }
}
