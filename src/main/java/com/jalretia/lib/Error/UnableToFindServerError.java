/*
 * Error for a server lookup that failed, recording the requested server name under "server".
 */
package com.jalretia.lib.Error;

public class UnableToFindServerError extends ZxError {
   public UnableToFindServerError(String server){
      super(ErrorCodes.UNABLE_TO_FIND_SERVER);
      setDetail("server", server);
   }
}
