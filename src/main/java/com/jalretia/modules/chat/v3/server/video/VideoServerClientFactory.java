/*
 * Guice assisted-inject factory whose create arguments fill VideoServerClient's @Assisted
 * constructor parameters, with the remaining dependencies injected.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Optional;

public interface VideoServerClientFactory {
  public VideoServerClient create(final VideoServerConnection videoServerConnection,
      final String videoServerAddress, final Optional<String> sharedSecret,
      final VideoServerMessagingHandler videoServerMessagingHandler
  );
}
