package com.jalretia.modules.chat.server.xmpp;

import com.jalretia.modules.chat.server.filters.EventFilter;

/**
 * What XMPP clients are not sent.
 */
public interface XmppFilter extends EventFilter
{
}
