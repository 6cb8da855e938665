/*
 * Mobile authentication error, HTTP 401, for a failed remote authentication, recording the account
 * name as "account".
 */
package com.jalretia.lib.Error;

public class MobileRemoteAuthenticationError extends MobileAuthenticationError {

  public MobileRemoteAuthenticationError(String accountName) {
    super(ErrorCodes.REMOTE_AUTHENTICATION_FAILED);
    setDetail("account", accountName);
  }

}
