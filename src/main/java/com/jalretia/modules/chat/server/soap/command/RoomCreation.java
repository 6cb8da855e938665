/*
 * Turns the optional "invitees" parameter, a JSON array of address strings, into addresses for the
 * room-creation commands, and reports any malformed input as an invalid parameter.
 */
package com.jalretia.modules.chat.server.soap.command;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.modules.chat.server.address.SpecificAddress;
import com.jalretia.modules.chat.server.exceptions.InvalidParameterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The members a room is created with, from the JSON list of addresses in "invitees".
 */
class RoomCreation
{
  static Collection<SpecificAddress> invitees(Map<String, String> parameters) throws InvalidParameterException
  {
    // A missing parameter counts as an empty array, so the room is then created with no invitees.
    String invitees = parameters.getOrDefault("invitees", "[]");
    Collection<SpecificAddress> addresses = new ArrayList<>();
    try
    {
      // Elements are added in array order; an empty array gives an empty collection rather than an
      // error.
      for( Object invitee : JSONArray.fromString(invitees) )
      {
        addresses.add(new SpecificAddress((String) invitee));
      }
    }
    catch( JSONException | RuntimeException e )
    {
      // Parse errors and runtime failures both end here, including a non-string element failing
      // the cast, e.g. ["a@x", 3] fails on 3; the message carries the raw parameter text.
      throw new InvalidParameterException("invitees", invitees);
    }
    return addresses;
  }
}
