/*
 * ZxError for a server with no accounts to move, recording the server name.
 */
package com.jalretia.lib.Error;

public class NoAccountsToMoveError extends ZxError {

  public NoAccountsToMoveError(String servername)
  {
    super(ErrorCodes.NO_ACCOUNTS_TO_MOVE);
    setDetail("server", servername);
  }
}
