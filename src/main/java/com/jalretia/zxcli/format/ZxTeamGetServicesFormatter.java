/*
 * Removes hidden service entries from the "services" object under "response", then passes the
 * whole JSON object to ZxResponseFormatter for rendering. Every service name matching any pattern
 * in hiddenServices is deleted in place, so the caller's object is changed. A response with no
 * keys gets a fixed message instead, and any exception falls back to formatting obj as it stands.
 */
package com.jalretia.zxcli.format;

import com.jalretia.lib.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ZxTeamGetServicesFormatter implements ZxFormatter {

  /**
   * Entries are regular-expression fragments, and "talk-.*" covers every name containing "talk-".
   */
  private static final ArrayList<String> hiddenServices = new ArrayList<String>(){{
    add("legacy-chat-services");
    add("xmpp");
    add("soap");
    add("talk-.*");
  }};

  @Override
  public String format( final JSONObject obj, final boolean jsonOutput ) {
    // Delegates with indent 0; the three-argument form never reads indent.
    return format( obj, jsonOutput, 0 );
  }

  @Override
  public String format( JSONObject obj, boolean jsonOutput, final int indent ) {

    try {
      final JSONObject response = obj.getJSONObject( "response" );
      if( response.length() <= 0 ) {
        return "There are no currently queued or running operations";
      }

      JSONObject serviceObject = obj.getJSONObject( "response" ).getJSONObject( "services" );

      // Builds one alternation such as "legacy-chat-services|xmpp|soap|talk-.*"; find() matches
      // anywhere in the name, so "my-xmpp-gw" is removed too.
      final Pattern pattern = Pattern.compile( String.join( "|", hiddenServices ) );
      for( final String name : serviceObject.getNames() ) {
        if( pattern.matcher( name ).find() ) {
          serviceObject.remove( name );
        }
      }

      // The two-argument call is used, so indent is not passed on.
      return new ZxResponseFormatter().format( obj, jsonOutput );
    } catch( final Exception e ) {
      return new ZxResponseFormatter().format( obj, jsonOutput );
    }
  }
}
