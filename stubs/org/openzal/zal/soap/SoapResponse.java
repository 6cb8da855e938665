/*
 * Stand-in for the host mail server's ZAL layer: SoapResponse, the element a SOAP handler answers
 * with: its name, its values and its child elements. It prints as XML.
 */
package org.openzal.zal.soap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a response element's values and children in memory and prints them as XML: values become
 * attributes in insertion order, children nest inside in order, and an element without children
 * closes itself.
 */
public class SoapResponse
{
  private final String mName;
  private QName mQName;
  private final Map<String, String> mValues = new LinkedHashMap<String, String>();
  private final List<SoapResponse> mChildren = new ArrayList<SoapResponse>();

  public SoapResponse(QName qName)
  {
    mName = qName.getLocalPart();
    mQName = qName;
  }

  private SoapResponse(String name)
  {
    mName = name;
  }

  public void setQName(QName qName)
  {
    mQName = qName;
  }

  public void setValue(String key, String value)
  {
    mValues.put(key, value);
  }

  public void setValue(String key, long value)
  {
    mValues.put(key, String.valueOf(value));
  }

  public void setValue(String key, boolean value)
  {
    mValues.put(key, String.valueOf(value));
  }

  public String getValue(String key)
  {
    return mValues.get(key);
  }

  public SoapResponse createNode(String name)
  {
    SoapResponse child = new SoapResponse(name);
    mChildren.add(child);
    return child;
  }

  public List<SoapResponse> getNodes()
  {
    return mChildren;
  }

  @Override
  public String toString()
  {
    StringBuilder xml = new StringBuilder("<").append(mQName == null ? mName : mQName.getLocalPart());
    if (mQName != null && mQName.getNamespace() != null)
    {
      xml.append(" xmlns=\"").append(escape(mQName.getNamespace())).append('"');
    }
    for (Map.Entry<String, String> value : mValues.entrySet())
    {
      xml.append(' ').append(value.getKey()).append("=\"").append(escape(value.getValue())).append('"');
    }
    if (mChildren.isEmpty())
    {
      return xml.append("/>").toString();
    }
    xml.append('>');
    for (SoapResponse child : mChildren)
    {
      xml.append(child);
    }
    return xml.append("</").append(mQName == null ? mName : mQName.getLocalPart()).append('>').toString();
  }

  private static String escape(String text)
  {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
