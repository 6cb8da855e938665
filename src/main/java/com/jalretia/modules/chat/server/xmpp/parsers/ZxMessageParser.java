/*
 * Reads one XMPP message stanza into fields: the root element's type, to, id and from attributes,
 * the body, subject, owner and link text, chat-state flags and MUC invitations. parse() optionally
 * validates against the default schema, moves to the first start element and reads its attributes.
 * It then hands the reader, still on that element, to parseMessage, which walks the rest of the
 * stream. parseMessage passes each invite element to parseInvite, which appends to the shared
 * invite list. The getters report results once parse() returns.
 */
package com.jalretia.modules.chat.server.xmpp.parsers;

import com.jalretia.lib.Optional;
import com.jalretia.modules.chat.server.events.RoomType;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.server.room.RoomInvite;
import com.jalretia.modules.chat.server.xmpp.xml.SchemaProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.codehaus.stax2.XMLStreamReader2;

public class ZxMessageParser extends XmppParser
{
  public static final String sProtocolMuc           = "http://jabber.org/protocol/muc#user";
  public static final String sProtocolJalretia       = "http://jalretia.com/protocol/spaces";

  private boolean mActive              = false;
  private boolean mInactive            = false;
  private boolean mGone                = false;

  private String  mFrom                = "";
  private boolean mComposing;

  public boolean isComposing() {
    return mComposing;
  }

  public String getTo() {
    return mTo;
  }

  public TargetType getType() {
    return mType;
  }

  public String getId() {
    return mId;
  }

  public String getBody() {
    return mBody;
  }

  public boolean isMucMessage() {
    return mIsMucMessage;
  }

  public boolean isInvite() {
    // True only when a MUC user x element was seen and at least one invite was parsed.
    return mIsMucMessage && !mInvites.isEmpty();
  }

  public boolean isSubjectChange() {
    // Opening a subject element already sets an empty subject, so even an empty subject element
    // counts as a change.
    return mSubject != null;
  }

  public String getSubject() {
    return mSubject;
  }

  public Optional<String> getOwner() {
    return mOwner;
  }

  public Optional<String> getLink() {
    return mLink;
  }

  public List<RoomInvite> getInvites() {
    return mInvites;
  }

  private String            mTo                = "";
  /**
   * parse() replaces the Chat default with TargetType.fromString of the type attribute, which is
   * passed an empty string when the attribute is absent.
   */
  private TargetType        mType              = TargetType.Chat;
  private String            mId                = "";
  private String            mBody              = "";
  private boolean           mIsMucMessage      = false;
  private List<RoomInvite>  mInvites           = new ArrayList<RoomInvite>();
  private String            mSubject           = null;
  private Optional<String>  mOwner             = Optional.empty();
  private Optional<String>  mLink              = Optional.empty();

  public ZxMessageParser( InputStream xmlInput, SchemaProvider schemaProvider)
  {
    super( "jabber-client.xsd", xmlInput, schemaProvider );
  }

  @Override
  public void parse() throws XMLStreamException
  {
    final XMLStreamReader2 sr = getStreamReader();

    if(validate()) {
      sr.validateAgainst(getDefaultSchema());
    }

    while(sr.hasNext()) {
      switch (sr.getEventType()) {
        case XMLStreamConstants.START_ELEMENT:
          mType = TargetType.fromString(emptyStringWhenNull(sr.getAttributeValue(null, "type")));
          mTo = emptyStringWhenNull( sr.getAttributeValue(null, "to") );
          mId = emptyStringWhenNull( sr.getAttributeValue(null, "id") );
          mFrom = emptyStringWhenNull( sr.getAttributeValue(null, "from") );

          parseMessage(sr);
          // Only the first start element supplies the addressing attributes; parseMessage begins
          // on that same event, not the next one.
          return;

        default:
          sr.next();
          continue;
      }
    }
  }

  private void parseMessage(XMLStreamReader2 sr) throws XMLStreamException {
    // last is the lower-cased name of the latest start tag and is cleared at every end tag, so
    // text is taken as body, subject, owner or link only when it comes before any tag closes
    // inside that element.
    String last = "";

    while(sr.hasNext()) {
      switch( sr.getEventType() )
      {
        case XMLStreamConstants.START_ELEMENT:
          last = sr.getLocalName().toLowerCase();
          if(last.equals("x")) {
            final String namespaceURI = sr.getNamespaceURI();
            if(sProtocolMuc.equals(namespaceURI)) {
              mIsMucMessage = true;
            } else {
              // Other x elements are skipped whole: skipElement leaves the reader on their end
              // tag, which the next() below steps over.
              sr.skipElement();
            }
          } else if(last.equals("composing")) {
            mComposing = true;
          } else if(last.equals("active")) {
            mActive = true;
          } else if(last.equals("gone")) {
            mGone = true;
          } else if(last.equals("inactive")) {
            mInactive = true;
          } else if(last.equals("invite")) {
            parseInvite(sr);
          } else if(last.equals("subject")) {
            mSubject = "";
          }
          break;

        case XMLStreamConstants.CHARACTERS:
          if(last.equals("body")) {
            mBody = sr.getText();
          } else if(last.equals("subject")) {
            mSubject = emptyStringWhenNull(sr.getText());
          } else if(last.equals("owner")) {
            mOwner = Optional.of(emptyStringWhenNull(sr.getText()));
          } else if(last.equals("link")) {
            mLink = Optional.of(emptyStringWhenNull(sr.getText()));
          }
          break;

        case XMLStreamConstants.END_ELEMENT:
          last = "";
          break;
      }
      sr.next();
    }
  }

  /**
   * The invitee is the to attribute, or from when to is absent or empty, and reason is the text
   * inside a reason child. The invite is added at the first end tag reached, such as the end of
   * reason in <invite><reason>r</reason></invite>, and the reader is left there for the caller's
   * next().
   */
  private void parseInvite(XMLStreamReader2 sr) throws XMLStreamException
  {
    RoomType roomType = RoomType.Group;
    String last = "";
    String invitee = emptyStringWhenNull( sr.getAttributeValue(null, "to") );
    if(invitee.isEmpty()) {
      invitee = emptyStringWhenNull( sr.getAttributeValue(null, "from") );
    }
    String reason = "";

    while(sr.hasNext()) {
      switch( sr.getEventType() )
      {
        case XMLStreamConstants.START_ELEMENT:
          last = sr.getLocalName().toLowerCase();
          // Runs first for the invite tag, since the loop starts on it, then for each child start
          // tag; the last one seen sets the room type.
          roomType = RoomType.fromName(sr.getAttributeValue(null, "type"));
          break;

        case XMLStreamConstants.CHARACTERS:
          if(last.equals("reason")) {
            reason = sr.getText();
          }
          break;

        case XMLStreamConstants.END_ELEMENT:
          mInvites.add(new RoomInvite(invitee, reason, roomType));
          return;
      }
      sr.next();
    }
  }

  public boolean isActive() {
    return mActive;
  }

  public boolean isGone() {
    return mGone;
  }

  public String getFrom() {
    return mFrom;
  }

  public boolean isInactive() {
    return mInactive;
  }
}
