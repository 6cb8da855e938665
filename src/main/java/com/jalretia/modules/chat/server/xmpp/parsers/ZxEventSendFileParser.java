/*
 * Pulls the attributes of a soap-send-file element out of an XMPP stream into fields that callers
 * read through the getters after parse(). parse() walks every event of the reader supplied by the
 * XmppParser base. It ignores everything except start elements whose local name is soap-send-file,
 * in any namespace, and copies that element's attributes. Before parse() runs, or when no such
 * element appears, the string and number getters return null and getStanza() returns iq.
 */
package com.jalretia.modules.chat.server.xmpp.parsers;

import com.jalretia.modules.chat.server.xmpp.xml.SchemaProvider;

import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.stax2.XMLStreamReader2;

public class ZxEventSendFileParser extends XmppParser
{
  public ZxEventSendFileParser( InputStream xmlInput, SchemaProvider schemaProvider )
  {
    super( "jabber-client.xsd", xmlInput, schemaProvider );
  }

  private String mId = null;
  private String mSender = null;
  private String mTarget = null;
  private String mName = null;
  private String mMimeType = null;
  private String mDescription = null;
  private String mSid = null;
  private Integer mSequence = null;
  private Integer mBlockSize = null;
  private Integer mSize = null;
  private String mProtocol = null;
  /**
   * Stays iq unless a stanza attribute names an enum constant exactly; valueOf is case-sensitive,
   * so an unknown or differently cased value is swallowed and leaves the previous value.
   */
  private IQSetOpenParser.Stanza mStanza = IQSetOpenParser.Stanza.iq;

  public String getId()
  {
    return mId;
  }

  public String getSender()
  {
    return mSender;
  }

  public String getTarget()
  {
    return mTarget;
  }

  public String getName()
  {
    return mName;
  }

  public String getMimeType()
  {
    return mMimeType;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public String getSid()
  {
    return mSid;
  }

  public Integer getSequence()
  {
    return mSequence;
  }

  public Integer getBlockSize()
  {
    return mBlockSize;
  }

  public Integer getSize()
  {
    return mSize;
  }

  public String getProtocol()
  {
    return mProtocol;
  }

  public IQSetOpenParser.Stanza getStanza()
  {
    return mStanza;
  }

  @Override
  public void parse() throws XMLStreamException
  {
    final XMLStreamReader2 sr = getStreamReader();

    while (sr.hasNext()) {
      final int eventType = sr.next();

      switch (eventType) {
        case XMLStreamReader.START_ELEMENT: {
          if(sr.getLocalName().equals("soap-send-file")) {
            // Attributes are read without a namespace, and a missing attribute becomes an empty
            // string, so after a match these string fields are never null.
            mId = emptyStringWhenNull(sr.getAttributeValue(null, "id"));
            mSender = emptyStringWhenNull(sr.getAttributeValue(null, "from"));
            mTarget = emptyStringWhenNull(sr.getAttributeValue(null, "to"));

            final String stanzaStr = emptyStringWhenNull(sr.getAttributeValue(null, "stanza"));
            if(!stanzaStr.isEmpty()) {
              try {
                mStanza = IQSetOpenParser.Stanza.valueOf(stanzaStr);
              } catch (Exception ignored) {}
            }

            mName = emptyStringWhenNull(sr.getAttributeValue(null, "name"));
            mMimeType = emptyStringWhenNull(sr.getAttributeValue(null, "mimeType"));
            mDescription = emptyStringWhenNull(sr.getAttributeValue(null, "description"));
            mSid = emptyStringWhenNull(sr.getAttributeValue(null, "sid"));
            // Numeric attributes stay null when absent or unparsable: seq="7" gives 7, while
            // seq="seven" or a value beyond int range throws NumberFormatException, which is
            // swallowed and leaves the field unchanged.
            final String sequenceStr = emptyStringWhenNull(sr.getAttributeValue(null, "seq"));
            if(!sequenceStr.isEmpty()) {
              try {
                mSequence = Integer.valueOf(sequenceStr);
              } catch (Exception ignored) {}
            }

            final String sizeStr = emptyStringWhenNull(sr.getAttributeValue(null, "size"));
            if(!sizeStr.isEmpty()) {
              try {
                mSize = Integer.valueOf(sizeStr);
              } catch (Exception ignored) {}
            }

            final String blockSizeStr = emptyStringWhenNull(sr.getAttributeValue(null, "blockSize"));
            if(!blockSizeStr.isEmpty()) {
              try {
                mBlockSize = Integer.valueOf(blockSizeStr);
              } catch (Exception ignored) {}
            }

            mProtocol = emptyStringWhenNull(sr.getAttributeValue(null, "protocol"));
          }
          break;
        }
      }
    }
  }
}
