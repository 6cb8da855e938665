/*
 * Reads a discovery XML stream with a StAX event reader and turns its action elements into
 * Config.FileHandler records tagged with the given server id. parse scans forward to the first
 * net-zone element whose name attribute equals external-http, ignoring case. It then hands the
 * same reader to parseApplicationUrls, which consumes the rest of the stream. Actions that appear
 * before that zone are skipped, and a document without such a zone yields an empty collection.
 */
package com.jalretia.modules.docs.lib;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.docs.config.Config;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class DiscoveryXmlParser
{
  /**
   * These names carry no namespace URI, so they match only unqualified elements.
   */
  private static final QName sNetZone = new QName("net-zone");
  private static final QName sApp = new QName("app");
  private static final QName sAction = new QName("action");

  public Collection<Config.FileHandler> parse(
    InputStream inputStream,
    String serverId
  ) throws XMLStreamException
  {
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    // the discovery document comes from a remote server: never resolve external entities
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    XMLEventReader parser = inputFactory.createXMLEventReader(inputStream);
    while (parser.hasNext())
    {
      XMLEvent event = parser.nextEvent();
      switch (event.getEventType())
      {
        case XMLStreamConstants.START_ELEMENT:
          StartElement startElement = (StartElement) event;
          QName elementName = startElement.getName();
          if (elementName.equals(sNetZone))
          {
            Attribute name = startElement.getAttributeByName((new QName("name")));
            String value = name.getValue();
            if (value.equalsIgnoreCase("external-http"))
            {
              // The reader is shared, so parseApplicationUrls resumes right after this net-zone
              // start element, and parse returns without looking at anything further itself.
              return parseApplicationUrls(parser,serverId);
            }
          }
      }
    }

    // Reached only when the stream ends without an external-http net-zone.
    return Collections.emptyList();
  }

  private Collection<Config.FileHandler> parseApplicationUrls(XMLEventReader parser, String serverId) throws XMLStreamException
  {
      List<Config.FileHandler> fileHandlerList = new ArrayList<>();

      // Holds the name of the most recent app element and is stamped onto every following action
      // until the next app. Actions seen before any app get the empty string.
      String extensionName = "";
      while (parser.hasNext())
      {
          XMLEvent event = parser.nextEvent();
          switch (event.getEventType())
          {
              case XMLStreamConstants.START_ELEMENT:
                  StartElement startElement = (StartElement) event;
                  QName elementName = startElement.getName();

                  if (elementName.equals(sApp))
                  {
                      Attribute nameAttr = startElement.getAttributeByName((new QName("name")));
                      extensionName = nameAttr.getValue();
                  }
                  if (elementName.equals(sAction))
                  {

                      String name = startElement.getAttributeByName((new QName("name"))).getValue();
                      String extension = startElement.getAttributeByName((new QName("ext"))).getValue();
                      Config.HandlerType type;
                      URL url;
                      try
                      {
                          // valueOf needs the action name to spell an enum constant exactly, case
                          // included. Any other name throws IllegalArgumentException, which is
                          // caught below together with a malformed urlsrc.
                          type = Config.HandlerType.valueOf(name);
                          url = new URL(startElement.getAttributeByName((new QName("urlsrc"))).getValue());
                      } catch (IllegalArgumentException | MalformedURLException e)
                      {
                          ZELog.docs.warn("Error during parsing of discovery xml of zimbra docs server: " + e.toString());
                          ZELog.docs.warn(ZEUtils.exceptionToString(e));
                          // continue skips only this action; the while loop goes on with the next
                          // event, so one bad entry does not stop the list.
                          continue;
                      }
                      // Example: an action with ext="docx" nested under an app with name="writer"
                      // yields a handler with extensionName "writer" and extension "docx", plus
                      // this action's type, url and the caller's serverId.
                      fileHandlerList.add(new Config.FileHandler(extensionName, extension, type, url, serverId));
                  }
          }
      }
      return fileHandlerList;
  }
}
