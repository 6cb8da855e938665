package com.jalretia.modules.ha.auth;

import com.jalretia.modules.ha.auth.command.TrustedDeviceCommand;

/**
 * Takes the account of a trusted device command from the command itself.
 */
public class TrustedDeviceCommandUserIdRetriever implements UserIdRetriever<TrustedDeviceCommand> {

  @Override
  public String getAccountId(TrustedDeviceCommand command) {
    return command.getUserId();
  }
}
