/*
 * Filters events for SOAP sessions by event type alone, ignoring target and session. Pings, IQ
 * results and errors, discovery and room invitations are always suppressed. IQ queries defer to
 * SoapFilterImpl. History entries are kept only when they wrap a message or a shared file, and
 * last-message history always passes.
 */
package com.jalretia.modules.chat.server.session;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventDiscovery;
import com.jalretia.modules.chat.server.events.EventIQQuery;
import com.jalretia.modules.chat.server.events.EventInviteToRoom;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventMessageHistory;
import com.jalretia.modules.chat.server.events.EventMessageHistoryLast;
import com.jalretia.modules.chat.server.events.EventSharedFile;
import com.jalretia.modules.chat.server.events.EventXmppPing;
import com.jalretia.modules.chat.server.events.ZxEventInterpreterAdapter;
import com.jalretia.modules.chat.server.events.ZxEventIqError;
import com.jalretia.modules.chat.server.events.ZxEventIqResult;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.soap.SoapFilter;
import com.jalretia.modules.chat.server.soap.SoapFilterImpl;

@Singleton
public class ZxSoapFilter implements SoapFilter {

        /**
         * Supplies the decision for IQ queries through its own interpret method.
         */
        private final SoapFilterImpl mSoapFilter;

        @Inject
        public ZxSoapFilter(SoapFilterImpl soapFilter) {
                mSoapFilter = soapFilter;
        }

        @Override
        public boolean isFiltered(Event event,
                SpecificAddress target, Session session)
                throws ChatException {
                // The target and session are not passed on, so the outcome depends only on the
                // event's type and contents.
                return event.interpret(new Interpreter());
        }

        class Interpreter extends ZxEventInterpreterAdapter<Boolean> {

                Interpreter() {
                        super(false);
                }

                @Override
                public Boolean interpret(EventXmppPing eventXmppPing){
                        // Returning true suppresses the event for SOAP clients.
                        return true;
                }

                @Override
                public Boolean interpret(ZxEventIqResult event) {
                        return true;
                }

                @Override
                public Boolean interpret(ZxEventIqError event) {
                        return true;
                }

                @Override
                public Boolean interpret(EventDiscovery event) {
                        return true;
                }

                @Override
                public Boolean interpret(EventInviteToRoom event) {
                        return true;
                }

                @Override
                public Boolean interpret(
                        EventIQQuery eventIQQuery) {
                        // The result comes entirely from the wrapped SoapFilterImpl.
                        return mSoapFilter.interpret(eventIQQuery);
                }

                @Override
                public Boolean interpret(EventMessageHistory event){
                        // Both negations must hold to filter, so an entry wrapping an EventMessage
                        // yields false and is delivered, while one wrapping any other event kind,
                        // such as a status change, yields true and is dropped.
                        return !(event.getOriginalMessage() instanceof EventSharedFile)
                                && !(event.getOriginalMessage() instanceof EventMessage);
                }

                @Override
                public Boolean interpret(EventMessageHistoryLast event) {
                                // History-last events are never filtered.
                                return false;
                }
        }
}
