/*
 * Picks the StanzaHandler for each raw stanza received on a connection. After a license check, it
 * classifies the XML with ZxStanzaRecognizer. It then builds the handler itself for Presence,
 * MessageAck, Message, Discovery, Jingle, ErrorIq, ResultIq or RoasterDelimeter, or forwards other
 * base types to XmppHandlerFactoryImpl. The injected provisioning, email transport, clock and
 * capabilities provider are used only as constructor arguments for the handlers it creates.
 */
package com.jalretia.modules.chat.server.xmpp;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.EmailTransport;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.chat.server.UserCapabilitiesProvider;
import com.jalretia.modules.chat.server.xmpp.handlers.DiscoveryHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.ErrorIqHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.JingleHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.MessageAckHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.PresenceHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.RoasterDelimeterHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.SendResultIqHandler;
import com.jalretia.modules.chat.server.xmpp.handlers.ZxMessageHandler;
import com.jalretia.modules.chat.server.xmpp.netty.StanzaProcessor;

import javax.xml.stream.XMLStreamException;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;

@Singleton
public class ZxXmppHandlerFactory implements XmppHandlerFactory {

  private final Provisioning mProvisioning;
  private final EmailTransport mEmailTransport;
  private final XmppHandlerFactoryImpl mXmppHandlerFactory;
  private final ZxStanzaRecognizer mStanzaRecognizer;
  private final Clock mClock;
  private final UserCapabilitiesProvider mUserCapabilitiesProvider;
  private final LicenseManager mLicenseManager;


  @Inject
  public ZxXmppHandlerFactory(
      Provisioning provisioning,
      EmailTransport emailTransport,
      XmppHandlerFactoryImpl xmppHandlerFactory,
      ZxStanzaRecognizer stanzaRecognizer,
      Clock clock,
      UserCapabilitiesProvider userCapabilitiesProvider,
      LicenseManager licenseManager)
  {
    mProvisioning = provisioning;
    mEmailTransport = emailTransport;
    mXmppHandlerFactory = xmppHandlerFactory;
    mStanzaRecognizer = stanzaRecognizer;
    mClock = clock;
    mUserCapabilitiesProvider = userCapabilitiesProvider;
    mLicenseManager = licenseManager;
  }

  @Override
  public StanzaHandler createHandler(StanzaProcessor.XmppConnectionHandler connectionStatus, String xml)  throws UnkownStanza, XMLStreamException {

    // The license is checked on every call, before any parsing; an invalid license surfaces as an
    // unchecked RuntimeException rather than UnkownStanza.
    if(!mLicenseManager.getLicense().isValid()){
      throw new RuntimeException("Unlicensed");
    }

    ZxStanzaRecognizer.ZxStanzaType type = mStanzaRecognizer.recognizeStanza(xml);

    // Only types backed by a base StanzaType other than Unknown and UnknownIq take this branch.
    // Null-backed local types and both unknown kinds fall to the second switch.
    if(type.isOpenStanzaType()
        && !StanzaRecognizer.StanzaType.Unknown.equals(type.toOpenStanzaType()) && !StanzaRecognizer.StanzaType.UnknownIq.equals(type.toOpenStanzaType())){
      // Presence, MessageAck, Message and Discovery get locally built handlers wired with the
      // session or connection and the injected services; Discovery can arrive from either disco
      // namespace.
      switch (type){
        case Presence:
          return new PresenceHandler(connectionStatus,mProvisioning, mUserCapabilitiesProvider);
        case MessageAck:
          return new MessageAckHandler(connectionStatus.getSession());
        case Message:
          return new ZxMessageHandler(mProvisioning, mEmailTransport, connectionStatus.getSession(), mClock);
        case Discovery:
          return new DiscoveryHandler(connectionStatus.getSession());
        // Remaining base types, for example Ping or Bind, are delegated with their base StanzaType
        // and the original xml.
        default:
          return mXmppHandlerFactory.createHandler(type.toOpenStanzaType(), connectionStatus, xml);
      }
    }else {
      // Jingle receives the whole connection handler, while the three iq reply handlers need only
      // the session's exposed address.
      switch (type) {
        case Jingle:
          return new JingleHandler(connectionStatus);

        case ErrorIq:
          return new ErrorIqHandler(connectionStatus.getSession().getExposedAddress());

        case ResultIq:
          return new SendResultIqHandler(connectionStatus.getSession().getExposedAddress());

        case RoasterDelimeter:
          return new RoasterDelimeterHandler(connectionStatus.getSession().getExposedAddress());

        // For example, CreateRoom, SharedFile, Unknown and UnknownIq all end here, so callers must
        // handle UnkownStanza for them.
        default:
          throw new UnkownStanza("unhandled stanza type " + type.toString());
      }
    }
  }

}
