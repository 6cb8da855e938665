/*
 * Announces that a SOAP session was registered. It carries the SessionUUID, the client Version, a
 * capability Container and the set of ICE candidate configurations. The values are stored by
 * reference and exposed through getters, and interpret routes to the ZxEventInterpreter overload
 * when the interpreter has one.
 */
package com.jalretia.modules.chat.server.events;

import com.jalretia.lib.Container;
import com.jalretia.modules.chat.server.IceCandidateConfig;
import com.jalretia.modules.chat.server.Target;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.ChatException;
import com.jalretia.modules.chat.server.session.SessionUUID;

import java.util.Set;

import org.openzal.zal.lib.Version;

public class ZxEventSoapSessionRegistered extends Event {

    private final SessionUUID             mSessionId;
    private final Version                 mClientVersion;
    private final Container               mCapabilities;
    private final Set<IceCandidateConfig> mIceCandidateConfigSet;

    public ZxEventSoapSessionRegistered(
            SpecificAddress senderAddress,
            SessionUUID sessionId,
            Version clientVersion,
            Container capabilities,
            Set<IceCandidateConfig> iceCandidateConfigSet
    ) {
        // Unlike the sibling events, this uses Event's two-argument constructor with no EventId
        // and builds a Target with no arguments, so callers choose neither the id nor the target.
        super( senderAddress, new Target() );
        mSessionId = sessionId;
        mClientVersion = clientVersion;
        mCapabilities = capabilities;
        // The caller's set is kept as it is, so later changes to it show through
        // getIceCandidateConfigSet.
        mIceCandidateConfigSet = iceCandidateConfigSet;
    }

    public SessionUUID getSessionId() {
        return mSessionId;
    }

    public Version getClientVersion() {
        return mClientVersion;
    }

    public Container getCapabilities() {
        return mCapabilities;
    }

    public Set<IceCandidateConfig> getIceCandidateConfigSet() {
        return mIceCandidateConfigSet;
    }

    /**
     * Same dispatch as the other events: the cast applies only when the interpreter is a
     * ZxEventInterpreter, and otherwise static overload resolution on EventInterpreter decides.
     */
    @Override
    public <T> T interpret(EventInterpreter<T> interpreter) throws ChatException {
        if( interpreter instanceof ZxEventInterpreter )
        {
            return ((ZxEventInterpreter<T>)interpreter).interpret( this );
        }
        else
        {
            return interpreter.interpret( this );
        }
    }
}
