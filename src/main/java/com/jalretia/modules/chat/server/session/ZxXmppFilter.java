/*
 * Filters events for XMPP sessions by event type alone, ignoring target and session. User
 * capability events are always suppressed and IQ queries defer to XmppFilterImpl. History entries
 * pass only when they wrap an EventMessage; other event types get the adapter's result.
 */
package com.jalretia.modules.chat.server.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventIQQuery;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventMessageHistory;
import com.jalretia.modules.chat.server.events.EventUserCapabilities;
import com.jalretia.modules.chat.server.events.ZxEventInterpreterAdapter;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.xmpp.XmppFilter;
import com.jalretia.modules.chat.server.xmpp.XmppFilterImpl;

@Singleton
public class ZxXmppFilter implements XmppFilter {

        private final XmppFilterImpl mXmppFilter;

        @Inject
        public ZxXmppFilter(XmppFilterImpl xmppFilter) {
                mXmppFilter = xmppFilter;
        }

        @Override
        public boolean isFiltered(Event event,
                SpecificAddress target, Session session)
                throws ChatException {
                // Target and session are unused, so one Interpreter type covers every session.
                return event.interpret(new Interpreter());
        }

        class Interpreter extends ZxEventInterpreterAdapter<Boolean> {

                Interpreter() {
                        super(false);
                }

                @Override
                public Boolean interpret(EventUserCapabilities event) {
                        // Capability events are always suppressed for XMPP clients.
                        return true;
                }

                @Override
                public Boolean interpret(
                        EventIQQuery eventIQQuery) {
                        // The decision for IQ queries comes wholly from the wrapped
                        // XmppFilterImpl.
                        return mXmppFilter.interpret(eventIQQuery);
                }

                @Override
                public Boolean interpret(EventMessageHistory event){
                        // Unlike the SOAP filter, no exception is made for EventSharedFile, so
                        // only entries wrapping an EventMessage are delivered.
                        return !(event.getOriginalMessage() instanceof EventMessage);
                }

        }
}
