/*
 * Returns the user id carried by a CredentialCommand by testing the command against six concrete
 * classes in turn and calling that class's getUserId. CredentialCommand itself declares no
 * accessor, hence the casts. Any other implementation throws UnsupportedOperationException, with
 * the command in the message.
 */
package com.jalretia.modules.ha.auth;

import com.jalretia.modules.ha.auth.command.CredentialCommand;
import com.jalretia.modules.ha.auth.model.AddCredential;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;
import com.jalretia.modules.ha.auth.model.DeleteCredential;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;
import com.jalretia.modules.ha.auth.model.UpdateCredential;

/**
 * Takes the account of a credential command from the command itself, by its kind, as
 * CredentialCommandEncoder picks its encoder.
 */
public class CredentialCommandUserIdRetriever implements UserIdRetriever<CredentialCommand> {

  @Override
  public String getAccountId(CredentialCommand command) {
    if (command instanceof AddCredential) {
      return ((AddCredential) command).getUserId();
    }
    if (command instanceof AddCredentials) {
      return ((AddCredentials) command).getUserId();
    }
    if (command instanceof DeleteAccountCredentials) {
      return ((DeleteAccountCredentials) command).getUserId();
    }
    if (command instanceof DeleteCredential) {
      return ((DeleteCredential) command).getUserId();
    }
    if (command instanceof UpdateCredential) {
      return ((UpdateCredential) command).getUserId();
    }
    if (command instanceof RemoveCredentialsByAccountId) {
      return ((RemoveCredentialsByAccountId) command).getUserId();
    }
    // A new CredentialCommand class needs its own branch above; otherwise it fails here at runtime
    // instead of at compile time.
    throw new UnsupportedOperationException("No account in " + command);
  }
}
