package com.jalretia.modules.chat.server.operations;

import com.jalretia.modules.chat.server.address.ChatDbAddressConverter;
import com.jalretia.modules.chat.server.address.SpecificAddress;

import java.net.URI;

/**
 * An instant meeting lives at "meetingId#@domain", the domain being the one of the web address the
 * meeting is reached at.
 */
public class CreateInstantMeetingOperation
{
  public static SpecificAddress buildAddress(String domain, ChatDbAddressConverter converter, String meetingId)
  {
    String host = domain.contains("://") ? URI.create(domain).getHost() : domain.split(":")[0];
    return new SpecificAddress(meetingId + "#@" + converter.fromDb(host));
  }
}
