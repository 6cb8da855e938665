/*
 * Exposes one shared, static ZELogModule instance as the chat log.
 */
package com.tordara.jalretia.lib.log;

public class ChatLog {
  public static final ZELogModule log = new ZELogModule();
}
