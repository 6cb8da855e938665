/*
 * Base for parsers of one stanza read from an input stream. A subclass implements parse by pulling
 * events from getStreamReader. When validate finds a schema under the subclass's name, it can
 * check the stanza against getDefaultSchema. All parsers share one StAX2 input factory.
 */
package com.jalretia.modules.chat.server.xmpp.parsers;

import com.jalretia.modules.chat.server.xmpp.xml.SchemaProvider;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.validation.XMLValidationSchema;

/**
 * Reads one stanza. A subclass walks the stream reader and keeps what it finds; the stanza is
 * checked against its schema first when the schema is available.
 */
public abstract class XmppParser
{
  private static final XMLInputFactory2 sInputFactory = createInputFactory();

  private static XMLInputFactory2 createInputFactory()
  {
    // The cast needs a StAX2 implementation. DTD support and external entities are switched off
    // for every reader made here.
    XMLInputFactory2 factory = (XMLInputFactory2) XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    return factory;
  }

  private final String           mSchemaName;
  private final InputStream      mXmlInput;
  private final SchemaProvider   mSchemaProvider;
  private XMLStreamReader2       mStreamReader;

  public XmppParser(String schemaName, InputStream xmlInput, SchemaProvider schemaProvider)
  {
    mSchemaName = schemaName;
    mXmlInput = xmlInput;
    mSchemaProvider = schemaProvider;
  }

  public abstract void parse() throws XMLStreamException;

  protected XMLStreamReader2 getStreamReader() throws XMLStreamException
  {
    // The reader is created on first use and then reused, so every call continues the same stream.
    if( mStreamReader == null )
    {
      mStreamReader = (XMLStreamReader2) sInputFactory.createXMLStreamReader(mXmlInput);
    }
    return mStreamReader;
  }

  protected boolean validate()
  {
    // Returns true only when a schema of this name exists. getDefaultSchema reads the value
    // directly, so call it only after this returned true.
    return mSchemaProvider.getSchema(mSchemaName).hasValue();
  }

  protected XMLValidationSchema getDefaultSchema()
  {
    return mSchemaProvider.getSchema(mSchemaName).get();
  }

  protected static String emptyStringWhenNull(String value)
  {
    return value == null ? "" : value;
  }
}
