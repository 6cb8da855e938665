/*
 * Narrow view of a JGroups channel for sending messages and checking membership.
 */
package com.jalretia.lib.jgroups;

import org.jgroups.JChannel;
import org.jgroups.Message;

public interface ChannelAccessor {
  void send( Message msg ) throws Exception;

  boolean isConnected();

  boolean isNodeReachable( String node );

  JChannel getChannel();
}
