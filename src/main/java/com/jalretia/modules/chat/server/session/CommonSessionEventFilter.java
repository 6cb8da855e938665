package com.jalretia.modules.chat.server.session;

import com.jalretia.modules.chat.server.filters.EventFilter;

/**
 * The filter every client session applies, whatever its protocol.
 */
public interface CommonSessionEventFilter extends EventFilter
{
}
