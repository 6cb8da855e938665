/*
 * Registers a new SOAP client session when run: it builds the session's exposed address, creates
 * the SoapSession, adds it to the SessionManager, writes the session id into the SOAP response,
 * and queues a registration event into that session. The event is delivered straight to the new
 * session rather than routed, so no event list is returned. The global configuration is read at
 * run time for the ICE server list.
 */
package com.jalretia.modules.chat.server.operations;

import com.jalretia.lib.ContainerImpl;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.ZxEventSoapSessionRegistered;
import com.jalretia.modules.chat.server.filters.EventFilter;
import com.jalretia.modules.chat.server.session.SessionManager;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.soap.SoapSession;
import com.jalretia.modules.chat.server.soap.SoapSessionFactory;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;
import com.jalretia.modules.chat.v3.server.providers.ServerHostSetProvider;
import com.jalretia.modules.config.papi.ConfigProvider;

import java.util.Collections;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Version;
import org.openzal.zal.soap.SoapResponse;

/**
 * Opens the session of a SOAP client, as "user/session id", and answers with its id; the session
 * is told first of its own registration, with the ICE servers its calls may use.
 */
public class ZxRegisterSoapSession implements ChatOperation
{
  private final ConfigProvider     mConfigProvider;
  private final SessionUUID        mSessionId;
  private final SoapResponse       mSoapResponse;
  private final SoapEncoderFactory mSoapEncoderFactory;
  private final SpecificAddress    mSenderAddress;
  private final SoapSessionFactory mSoapSessionFactory;
  private final String             mClientVersion;
  private final EventFilter        mEventFilter;

  public ZxRegisterSoapSession(
    Provisioning provisioning,
    ConfigProvider configProvider,
    SessionUUID sessionId,
    SoapResponse soapResponse,
    SoapEncoderFactory soapEncoderFactory,
    ServerHostSetProvider roomServerHostSetProvider,
    SpecificAddress senderAddress,
    SoapSessionFactory soapSessionFactory,
    String clientVersion,
    EventFilter eventFilter
  )
  {
    mConfigProvider = configProvider;
    mSessionId = sessionId;
    mSoapResponse = soapResponse;
    mSoapEncoderFactory = soapEncoderFactory;
    mSenderAddress = senderAddress;
    mSoapSessionFactory = soapSessionFactory;
    // A missing client version becomes an empty string, so exec never passes null to Version.
    mClientVersion = clientVersion == null ? "" : clientVersion;
    mEventFilter = eventFilter;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider)
  {
    // The exposed address keeps the sender's user and domain but takes the session id as its
    // resource, which lets SessionManager reach this client alone when an event names that
    // resource.
    SpecificAddress exposedAddress = new SpecificAddress(mSenderAddress.withoutResource().toString(), mSessionId.toString());
    SoapSession session = mSoapSessionFactory.create(mSessionId, exposedAddress, mEventFilter, mSoapEncoderFactory);
    // The session must be in the SessionManager for later requests carrying this id, such as
    // notify, to find it.
    sessionManager.addSession(session);
    mSoapResponse.setValue("session_id", mSessionId.toString());
    // Delivery goes through Session.deliverEvent, so the session's filter applies; on a
    // SoapSession the encoded event waits in its queue until the client takes it.
    session.deliverEvent(
      new ZxEventSoapSessionRegistered(
        exposedAddress,
        mSessionId,
        new Version(mClientVersion),
        new ContainerImpl(),
        mConfigProvider.getGlobalConfig().getIceServerList()
      ),
      exposedAddress
    );
    return Collections.emptyList();
  }
}
