/*
 * A ServiceUnavailableException subtype, optionally carrying a message, that callers can catch
 * separately.
 */
package com.jalretia.modules.chat.v3.api;

public class ServerNotSyncedException extends ServiceUnavailableException {
  public ServerNotSyncedException() {
    super();
  }

  public ServerNotSyncedException(String s) {
    super(s);
  }
}
