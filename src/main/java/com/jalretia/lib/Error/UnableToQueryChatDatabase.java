/*
 * Error for a failed query on the chat database, carrying a message.
 */
package com.jalretia.lib.Error;

public class UnableToQueryChatDatabase extends ZxError {
   public UnableToQueryChatDatabase(String message){
      super(ErrorCodes.UNABLE_TO_QUERY_CHAT_DATABASE);
      setDetail("message", message);
   }
}
