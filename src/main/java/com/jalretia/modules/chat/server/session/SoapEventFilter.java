/*
 * Combines the common session filter with the SOAP-specific one for SOAP sessions.
 */
package com.jalretia.modules.chat.server.session;

import com.google.inject.Inject;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.filters.EventFilter;

/**
 * The filter of a SOAP client session: the one of every session, then the one of SOAP clients.
 */
public class SoapEventFilter implements EventFilter
{
  private final ZxCommonSessionEventFilter mCommonSessionEventFilter;
  private final ZxSoapFilter               mSoapFilter;

  @Inject
  public SoapEventFilter(ZxCommonSessionEventFilter commonSessionEventFilter, ZxSoapFilter soapFilter)
  {
    mCommonSessionEventFilter = commonSessionEventFilter;
    mSoapFilter = soapFilter;
  }

  @Override
  public boolean isFiltered(Event event, SpecificAddress target, Session session) throws ChatException
  {
    // The || short-circuits: when the common filter already filters the event, the SOAP filter is
    // not asked, and a ChatException from either propagates to the caller.
    return mCommonSessionEventFilter.isFiltered(event, target, session) || mSoapFilter.isFiltered(event, target, session);
  }
}
