package com.jalretia.modules.chat.server.xmpp;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A stream reader over a stanza that can go back to the start, so that the same stanza can be
 * looked at again after a first look.
 */
public class RewindableXmlStreamReader
{
  private static final XMLInputFactory sInputFactory = createInputFactory();

  /**
   * A factory for stanzas sent by clients and servers: XMPP carries no DTD, so none is read.
   */
  public static XMLInputFactory createInputFactory()
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    return factory;
  }

  private final String    mXml;
  private XMLStreamReader mReader;
  private int             mPosition;
  private int             mMark;

  public RewindableXmlStreamReader(String xml) throws XMLStreamException
  {
    mXml = xml;
    rewind();
  }

  public final void rewind() throws XMLStreamException
  {
    mReader = sInputFactory.createXMLStreamReader(new StringReader(mXml));
    mPosition = 0;
  }

  /**
   * Remembers the current position, which reset() goes back to.
   */
  public void mark()
  {
    mMark = mPosition;
  }

  public void reset() throws XMLStreamException
  {
    rewind();
    while( mPosition < mMark )
    {
      next();
    }
  }

  public boolean hasNext() throws XMLStreamException
  {
    return mReader.hasNext();
  }

  public int next() throws XMLStreamException
  {
    mPosition++;
    return mReader.next();
  }

  public int getEventType()
  {
    return mReader.getEventType();
  }

  public String getLocalName()
  {
    return mReader.getLocalName();
  }

  public String getAttributeValue(String namespace, String localName)
  {
    return mReader.getAttributeValue(namespace == null || namespace.isEmpty() ? null : namespace, localName);
  }

  public String getNamespaceURI()
  {
    return mReader.getNamespaceURI();
  }
}
