/*
 * Creates a VideoServerConnection from the two @Assisted constructor arguments; the remaining
 * arguments are injected.
 */
package com.jalretia.modules.chat.v3.server.video;

import java.net.URI;

public interface VideoServerConnectionFactory
{
  VideoServerConnection create(
      URI videoServerURI,
      VideoServerMessagingHandler videoServerMessagingHandler
  );
}
