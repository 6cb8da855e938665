/*
 * Builds SOAP sessions for the injector; the factory keeps no state, so one shared instance serves
 * every caller, and each call returns a new session made from the four given parts.
 */
package com.jalretia.modules.chat.server.soap;

import com.google.inject.Singleton;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.filters.EventFilter;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;

@Singleton
public class SoapSessionFactory
{
  public SoapSession create(SessionUUID id, SpecificAddress exposedAddress, EventFilter eventFilter, SoapEncoderFactory soapEncoderFactory)
  {
    return new SoapSession(id, exposedAddress, eventFilter, soapEncoderFactory);
  }
}
