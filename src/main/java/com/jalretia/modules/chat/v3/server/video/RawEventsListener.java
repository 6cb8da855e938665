/*
 * Receives each incoming message as a Container. Implementations must provide onEvent, since it
 * has no default.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.lib.Container;

interface RawEventsListener {
  void onEvent(Container message);
}
