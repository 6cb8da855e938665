/*
 * Authentication failure for an account hosted elsewhere; the message names the account, the
 * current server and the account's mail host, which is also stored and returned by
 * getTargetServer.
 */
package com.jalretia.modules.auth.exceptions;

import org.openzal.zal.Account;

public class WrongServerException extends InvalidAuthenticationException {
  private final String mTargetServer;

  public WrongServerException(Account account, String currentServer) {
    super("Wrong Server: cannot authenticate " + account.getName() + " on " + currentServer +
              ", you must connect to " + account.getMailHost());
    mTargetServer = account.getMailHost();
  }

  public String getTargetServer() {
    return mTargetServer;
  }
}
