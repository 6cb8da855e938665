/*
 * Decides whether a session should suppress an event, letting room traffic through and handing
 * every other decision to a wrapped common filter. isFiltered builds a fresh Interpreter bound to
 * the target and session, and the event's interpret call selects the overload for its concrete
 * type. Status changes, messages and friend acceptances are first checked against rooms through
 * RoomAccessor. Friend additions, status probes and last-message info go straight to the delegate.
 * A true result means the event is filtered.
 */
package com.jalretia.modules.chat.server.session;

import com.google.inject.Inject;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.events.Event;
import com.jalretia.modules.chat.server.events.EventFriendAccepted;
import com.jalretia.modules.chat.server.events.EventFriendAdded;
import com.jalretia.modules.chat.server.events.EventLastMessageInfo;
import com.jalretia.modules.chat.server.events.EventMessage;
import com.jalretia.modules.chat.server.events.EventStatusChanged;
import com.jalretia.modules.chat.server.events.EventStatusProbe;
import com.jalretia.modules.chat.v3.server.events.TargetType;
import com.jalretia.modules.chat.server.events.ZxEventInterpreterAdapter;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.room.RoomAccessor;

public class ZxCommonSessionEventFilter implements CommonSessionEventFilter {

        /**
         * Concrete common filter that receives every event not let through by a room check, called
         * with the same target and session.
         */
        private final CommonSessionEventFilter mCommonSessionEventFilter;
        /**
         * Maps a sender's bare address to a room visible from the session's exposed address; a
         * present value marks the sender as a room.
         */
        private final RoomAccessor mRoomAccessor;

        @Inject
        public ZxCommonSessionEventFilter(
                CommonSessionEventFilterImpl commonSessionEventFilter, RoomAccessor roomAccessor) {
                mCommonSessionEventFilter = commonSessionEventFilter;
                mRoomAccessor = roomAccessor;
        }

        @Override
        public boolean isFiltered(Event event,
                SpecificAddress target, Session session)
                throws ChatException {
                // A new Interpreter per call keeps target and session out of shared state, so
                // concurrent calls do not interfere.
                return event.interpret(new Interpreter(target, session));
        }

        // Events coming from rooms are never filtered; the rest is delegated to the common filter.
        class Interpreter extends ZxEventInterpreterAdapter<Boolean> {

                private final SpecificAddress mTarget;
                private final Session mSession;

                Interpreter(SpecificAddress target, Session session) {
                        // False is handed to the adapter constructor; event types without an
                        // override here get whatever the adapter returns for them.
                        super(false);
                        mTarget = target;
                        mSession = session;
                }

                @Override
                public Boolean interpret(
                        EventFriendAdded eventFriendAdded) throws ChatException {
                        return mCommonSessionEventFilter.isFiltered(eventFriendAdded, mTarget, mSession);
                }

                @Override
                public Boolean interpret(
                        EventStatusProbe eventStatusProbe) throws ChatException {
                        return mCommonSessionEventFilter.isFiltered(eventStatusProbe, mTarget, mSession);
                }

                @Override
                public Boolean interpret(
                        EventStatusChanged eventStatusChanged) throws ChatException {
                        // The cheap room flag is tested before the room lookup, so room events
                        // never reach RoomAccessor.
                        if (eventStatusChanged.isRoomEvent())
                                return false;
                        // The resource is stripped so that the lookup uses the bare sender
                        // address; for example a room occupant address with a nickname resource
                        // still resolves to its room and passes unfiltered.
                        if (mRoomAccessor.toRoomAddress(eventStatusChanged.getSender()
                                .withoutResource(), mSession.getExposedAddress()).hasValue())
                                return false;
                        return mCommonSessionEventFilter.isFiltered(eventStatusChanged, mTarget, mSession);
                }

                @Override
                public Boolean interpret(
                        EventMessage eventMessage) throws ChatException {
                        // Group chat messages pass regardless of sender, before any room lookup is
                        // made.
                        if (TargetType.GroupChat.equals(eventMessage.getType()))
                                return false;
                        if (mRoomAccessor.toRoomAddress(eventMessage.getSender().withoutResource(), mSession.getExposedAddress()).hasValue())
                                return false;

                        return mCommonSessionEventFilter
                                .isFiltered(eventMessage, mTarget, mSession);
                }

                @Override
                public Boolean interpret(
                        EventFriendAccepted eventFriendAccepted)
                        throws ChatException {
                        // Friend acceptances get no room-flag shortcut, only the address lookup.
                        if (mRoomAccessor.toRoomAddress(eventFriendAccepted.getSender().withoutResource(), mSession.getExposedAddress()).hasValue())
                                return false;
                        return mCommonSessionEventFilter
                                .isFiltered(eventFriendAccepted, mTarget, mSession);
                }

                @Override
                public Boolean interpret(EventLastMessageInfo event) throws ChatException {
                        return mCommonSessionEventFilter.isFiltered(event, mTarget, mSession);
                }
        }
}
