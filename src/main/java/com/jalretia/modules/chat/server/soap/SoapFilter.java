package com.jalretia.modules.chat.server.soap;

import com.jalretia.modules.chat.server.filters.EventFilter;

/**
 * What SOAP clients are not sent.
 */
public interface SoapFilter extends EventFilter
{
}
