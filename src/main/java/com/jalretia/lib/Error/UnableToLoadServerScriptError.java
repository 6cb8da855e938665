/*
 * Shell server error for a server script that fails to load, storing its name under "script".
 */
package com.jalretia.lib.Error;

public class UnableToLoadServerScriptError extends ShellServerError {
   public UnableToLoadServerScriptError(String script) {
      super(ErrorCodes.UNABLE_TO_LOAD_SERVER_SCRIPT);
      setDetail("script", script);
   }
}
