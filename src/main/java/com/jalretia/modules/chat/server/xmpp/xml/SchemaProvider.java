/*
 * Looks up W3C XML schemas by name under the xsd/ classpath folder and caches each result, found
 * or not, in a concurrent map. Each name is therefore loaded successfully at most once.
 */
package com.jalretia.modules.chat.server.xmpp.xml;

import com.google.inject.Singleton;
import com.jalretia.lib.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.validation.XMLValidationSchema;
import org.codehaus.stax2.validation.XMLValidationSchemaFactory;

/**
 * The XML schemas stanzas are checked against, read once from the "xsd/" resources. A schema that
 * is not shipped is not checked against.
 */
@Singleton
public class SchemaProvider
{
  private final Map<String, Optional<XMLValidationSchema>> mSchemas = new ConcurrentHashMap<>();

  public Optional<XMLValidationSchema> getSchema(String name)
  {
    // A missing resource is cached as empty and not looked for again. A schema that fails to
    // compile throws out of computeIfAbsent and stores nothing, so the next call tries it again.
    return mSchemas.computeIfAbsent(name, this::load);
  }

  private Optional<XMLValidationSchema> load(String name)
  {
    InputStream resource = SchemaProvider.class.getClassLoader().getResourceAsStream("xsd/" + name);
    if( resource == null )
    {
      return Optional.empty();
    }
    // The resource stream is closed whether or not the schema compiles.
    try( InputStream in = resource )
    {
      return Optional.of(XMLValidationSchemaFactory.newInstance(XMLValidationSchema.SCHEMA_ID_W3C_SCHEMA).createSchema(in));
    }
    catch( XMLStreamException | IOException e )
    {
      throw new IllegalStateException("Invalid schema " + name, e);
    }
  }
}
