/*
 * Parses a whole stanza string once, in the constructor, into a flat index. The first element is
 * the root, and every element below it, at any depth, is filed under its local name. Lookups
 * afterwards read only these maps. Each Element holds its attributes by local name, its namespace
 * URI and the text collected for it.
 */
package com.jalretia.modules.chat.server.xmpp.handlers;

import com.jalretia.modules.chat.server.xmpp.RewindableXmlStreamReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * What the handlers read of a stanza: the attributes of its root, and the elements below it, the
 * first of each name or all of them, with their attributes, namespace and text.
 */
class StanzaReader
{
  static class Element
  {
    final String              mNamespace;
    final Map<String, String> mAttributes = new HashMap<>();
    final StringBuilder       mText = new StringBuilder();

    Element(String namespace)
    {
      // A missing namespace is stored as "", so callers can use it without a null check.
      mNamespace = namespace == null ? "" : namespace;
    }

    String attribute(String name)
    {
      // A missing attribute reads as "", never null.
      return mAttributes.getOrDefault(name, "");
    }

    String text()
    {
      return mText.toString();
    }
  }

  private static final XMLInputFactory sInputFactory = RewindableXmlStreamReader.createInputFactory();

  private final Element              mRoot;
  private final Map<String, Element> mChildren = new HashMap<>();
  private final Map<String, List<Element>> mAllChildren = new HashMap<>();

  StanzaReader(String xml) throws XMLStreamException
  {
    XMLStreamReader sr = sInputFactory.createXMLStreamReader(new StringReader(xml));
    Element root = null;
    Element current = null;
    while( sr.hasNext() )
    {
      int event = sr.next();
      if( event == XMLStreamConstants.START_ELEMENT )
      {
        Element element = new Element(sr.getNamespaceURI());
        for( int i = 0; i < sr.getAttributeCount(); i++ )
        {
          // Attributes are keyed by local name only, so two attributes differing just by prefix
          // keep the later one's value.
          element.mAttributes.put(sr.getAttributeLocalName(i), sr.getAttributeValue(i));
        }
        if( root == null )
        {
          root = element;
        }
        else
        {
          // child() gives the first element of a name in document order, and children() gives all
          // of them. Names are matched without their namespace.
          mChildren.putIfAbsent(sr.getLocalName(), element);
          mAllChildren.computeIfAbsent(sr.getLocalName(), name -> new ArrayList<>()).add(element);
        }
        // End tags are not tracked, so text is appended to the element opened last. Text that
        // follows a child's closing tag is therefore added to that child.
        current = element;
      }
      else if( event == XMLStreamConstants.CHARACTERS && current != null )
      {
        current.mText.append(sr.getText());
      }
    }
    // Input with no element at all is rejected here. Malformed XML already fails inside next().
    if( root == null )
    {
      throw new XMLStreamException("Empty stanza");
    }
    mRoot = root;
  }

  String attribute(String name)
  {
    return mRoot.attribute(name);
  }

  Element child(String name)
  {
    // Returns null when no element has this name.
    return mChildren.get(name);
  }

  List<Element> children(String name)
  {
    return mAllChildren.getOrDefault(name, Collections.emptyList());
  }
}
