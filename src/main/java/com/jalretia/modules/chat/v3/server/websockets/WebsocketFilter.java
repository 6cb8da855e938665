/*
 * Decides, per websocket session, whether an outgoing event container is delivered, and how it is
 * tailored. shouldSend routes on the "type" field: some events go only to their target session,
 * some to everyone but the session they concern, some only when this connection's
 * meeting-to-conversation map knows the meeting, and unlisted types always pass. filter
 * deep-copies and edits the few types whose payload must differ per recipient, and returns the
 * original for all others.
 */
package com.jalretia.modules.chat.v3.server.websockets;

import com.jalretia.lib.Container;
import com.jalretia.lib.Containers;
import com.jalretia.utils.DeepCopy;

import java.util.Iterator;
import java.util.Map;

public class WebsocketFilter
{
  public WebsocketFilter()
  {
  }
  
  public boolean shouldSend(
      Container container, String currentSessionId,
      Map<String, String> meetingToConversation )
  {
    switch( container.getString( "type" ) )
    {
      case "meeting_session_list":
        // Session lists reach only connections whose meeting-to-conversation map holds the meeting
        // id.
        return meetingToConversation.containsKey( container.optString( "meeting_id", "" ) );
      case "meeting_joined":
        return container.getString( "target_session_id" ).equals( currentSessionId );
      case "webrtc_data":
        return container.getString( "to_session" ).equals( currentSessionId ) &&
            meetingToConversation.containsKey( container.getString( "meeting_id" ) );
      case "meeting_user_talking":
      case "meeting_muted":
        return container.optString( "target_session_id", "" ).equals( currentSessionId );
      case "meeting_session_desiderata":
        // Desiderata go to their target session but never to the session they come from, even when
        // it names itself as target.
        return !container.getString( "session_id" ).equals( currentSessionId ) &&
            container.optString( "target_session_id", "" ).equals( currentSessionId );
      case "meeting_session_connection_status":
        // A session's connection status goes to every other session, never to the one it
        // describes.
        return !container.getString( "session_id" ).equals( currentSessionId );
      case "meeting_self_connection_status":
      case "meeting_video_input_offer":
      case "meeting_webcam_answer":
      case "meeting_audio_answer":
      case "audio_offered":
      case "webcam_offered":
      case "screen_offered":
      case "webcam_closed":
      case "screen_closed":
      case "user_muted":
      case "user_unmuted":
      case "user_talking":
      case "audio_connection_status":
      case "webcam_connection_status":
      case "screen_connection_status":
      case "meeting_state":
        return container.getString( "target_session_id" ).equals( currentSessionId );
      case "meeting_answered":
        // Every session except the answering one receives the answer.
        return !container.optString( "from_session", "" ).equals( currentSessionId );
      default:
        // Unlisted types are delivered to every session.
        return true;
    }
  }

  public Container filter( Container original, String userId, String currentSessionId )
  {
    switch( original.getString( "type" ) )
    {
      case "meeting_session_list":
      {
        // Edits go to a deep copy so the caller's container stays unchanged; if the user has no
        // entry, the untouched original is returned.
        Container copy = DeepCopy.cloneContainer( original );
        Container sessions = copy.getContainer( "active_sessions" );
        if( !sessions.has( userId ) )
        {
          return original;
        }
        // Removes the recipient's own session from its user's list and counts the rest: for [s1,
        // s2] with current s1 the list becomes [s2]; for [s1] alone the user's entry is dropped.
        Iterator<String> sessionsIt = sessions.getListString( userId ).iterator();
        int counter = 0;
        while( sessionsIt.hasNext() )
        {
          if( sessionsIt.next().equals( currentSessionId ) )
          {
            sessionsIt.remove();
          } else
          {
            counter++;
          }
        }
        if( counter == 0 )
        {
          sessions.remove( userId );
        }
        return copy;
      }
      case "meeting_joined":
      {
        Container copy = DeepCopy.cloneContainer( original );
        Container sessions = copy.optContainer( "meeting", Containers.emptyContainer() ).getContainer(
          "active_sessions" );
        if( !sessions.has( userId ) )
        {
          return original;
        }
        Iterator<String> sessionsIt = sessions.getListString( userId ).iterator();
        int counter = 0;
        while( sessionsIt.hasNext() )
        {
          if( sessionsIt.next().equals( currentSessionId ) )
          {
            sessionsIt.remove();
          } else
          {
            counter++;
          }
        }
        if( counter == 0 )
        {
          sessions.remove( userId );
        }
        Container meeting = copy.getContainer( "meeting" );
        // A meeting without a type counts as p2p; only centralized meetings also lose the
        // recipient's own desiderata and connections entries.
        if( meeting.optString( "type", "p2p" ).equals( "centralized" ) )
        {
          copy.getContainer( "meeting" ).getContainer( "desiderata" ).remove( currentSessionId );
          copy.getContainer( "meeting" ).getContainer( "connections" ).remove( currentSessionId );
        }
        return copy;
      }
      case "webrtc_data":
      {
        Container copy = DeepCopy.cloneContainer( original );
        // The addressing field is stripped before delivery, because shouldSend has already matched
        // it to this session.
        copy.remove( "to_session" );
        return copy;
      }
      default:
        return original;
    }
  }
}
