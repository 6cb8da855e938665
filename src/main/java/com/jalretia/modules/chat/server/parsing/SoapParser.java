/*
 * Parses a SOAP chat request from an authenticated sender into a command acting on one of the
 * sender's SOAP sessions. parse picks the action from the parameter map and wraps what it does to
 * the session in a SessionCommand; that command's operation later finds the session named by
 * session_id and runs the action on it, also removing the session from the SessionManager for
 * unregister_session. notify writes the queued events into the SOAP response as one JSON array.
 */
package com.jalretia.modules.chat.server.parsing;

import com.jalretia.lib.Container;
import com.jalretia.lib.Optional;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.modules.chat.properties.LdapChatProperties;
import com.jalretia.modules.chat.server.UserCapabilitiesProvider;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.MissingParameterException;
import com.jalretia.modules.chat.server.exceptions.ParserException;
import com.jalretia.modules.chat.server.exceptions.UnavailableResource;
import com.jalretia.modules.chat.server.operations.ChatOperation;
import com.jalretia.modules.chat.server.operations.LastMessageInfoOperationFactory;
import com.jalretia.modules.chat.server.operations.QueryArchiveFactory;
import com.jalretia.modules.chat.server.session.Session;
import com.jalretia.modules.chat.server.session.SessionUUID;
import com.jalretia.modules.chat.server.session.SoapEventFilter;
import com.jalretia.modules.chat.server.soap.SoapSession;
import com.jalretia.modules.chat.server.soap.SoapSessionFactory;
import com.jalretia.modules.chat.server.soap.command.SoapCommand;
import com.jalretia.modules.chat.server.soap.encoders.SoapEncoderFactory;

import io.netty.channel.Channel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.openzal.zal.Provisioning;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.soap.SoapResponse;
import org.openzal.zal.soap.ZimbraContext;

/**
 * The actions every SOAP session has: "notify" hands the client the events waiting in its session
 * ("session_id"), and "unregister_session" closes the session.
 */
public class SoapParser implements Parser
{
  private final Optional<SpecificAddress> mSender;
  private final Map<String, String>       mParameterMap;
  private final SoapResponse              mSoapResponse;

  public SoapParser(
    Optional<SpecificAddress> sender,
    Optional<ZimbraContext> zimbraContext,
    Optional<Channel> channel,
    Map<String, String> parameterMap,
    SoapResponse soapResponse,
    Provisioning provisioning,
    SoapEncoderFactory soapEncoderFactory,
    SoapSessionFactory soapSessionFactory,
    LdapChatProperties ldapChatProperties,
    ActivityManager activityManager,
    Clock clock,
    QueryArchiveFactory queryArchiveFactory,
    UserCapabilitiesProvider userCapabilitiesProvider,
    LastMessageInfoOperationFactory lastMessageInfoOperationFactory,
    SoapEventFilter soapEventFilter
  )
  {
    mSender = sender;
    mParameterMap = parameterMap;
    mSoapResponse = soapResponse;
  }

  @Override
  public SoapCommand parse() throws ParserException
  {
    // The sender check comes first, so an unauthenticated request fails whatever its action; a
    // request with no action parameter makes the String switch throw NullPointerException.
    if( !mSender.hasValue() )
    {
      throw new ParserException("The action " + mParameterMap.get("action") + " needs an authenticated user");
    }
    switch( mParameterMap.get("action") )
    {
      case "notify":
        return new SessionCommand(session -> {
          // The joiner yields a JSON array: two events give [a,b], and an empty queue still gives
          // [].
          StringJoiner events = new StringJoiner(",", "[", "]");
          // takeEvents drains the queue, so each event is handed to the client once.
          for( Container event : session.takeEvents() )
          {
            events.add(event.toJsonString());
          }
          mSoapResponse.setValue("events", events.toString());
        });
      case "unregister_session":
        // Closing clears the session's queue; taking the session out of the SessionManager is done
        // in the operation afterwards.
        return new SessionCommand(session -> session.close());
      default:
        throw new ParserException("Unknown action " + mParameterMap.get("action"));
    }
  }

  /**
   * The work a request does on the matched session, run inside the chat operation.
   */
  private interface SessionAction
  {
    void run(SoapSession session);
  }

  /**
   * A request about the client's own session.
   */
  private class SessionCommand extends SoapCommand
  {
    private final SessionAction mAction;

    SessionCommand(SessionAction action)
    {
      // Built through the enclosing parser, so the command shares its sender and parameter map;
      // mSender has a value here because parse checked it first.
      super(mSender.get(), SoapParser.this.mParameterMap);
      mAction = action;
    }

    @Override
    public List<ChatOperation> createOperationList() throws MissingParameterException
    {
      // The id is read when the operation list is built, while the session lookup happens only
      // when the operation runs.
      SessionUUID sessionId = SessionUUID.fromString(getParameter("session_id"));
      return Collections.singletonList((sessionManager, userProvider) -> {
        for( Session session : sessionManager.getSessions(mSenderAddress) )
        {
          // Only a SoapSession with the same id among mSenderAddress's sessions qualifies; the
          // cast below relies on the instanceof check.
          if( session.getId().equals(sessionId) && session instanceof SoapSession )
          {
            mAction.run((SoapSession) session);
            if( "unregister_session".equals(mParameterMap.get("action")) )
            {
              // Removal follows the action, so the queue is already cleared when the session
              // leaves the manager.
              sessionManager.removeSession(session);
            }
            return Collections.emptyList();
          }
        }
        // Reached when no session of the sender has that id, including after it was unregistered.
        throw new UnavailableResource("session " + sessionId);
      });
    }
  }
}
