/*
 * Receives internal chat events from the cluster; process may throw ServiceUnavailableException.
 */
package com.jalretia.modules.chat.v3.server.notifications;

import com.jalretia.modules.chat.v3.api.ServiceUnavailableException;

public interface ClusterEventListener {

  public void process(InternalChatEvent event) throws ServiceUnavailableException;

}
