/*
 * Encodes any credential command into a container by picking one of six per-type encoders, based
 * on the command's runtime type. The encoders are injected once through the constructor and held
 * in final fields, and the class keeps no other state. encode passes control down a chain of
 * instanceof checks to the first encoder whose type matches, and returns that encoder's container
 * unchanged.
 */
package com.jalretia.modules.ha.auth.codec;

import com.jalretia.modules.ha.auth.JsonEncoder;
import com.jalretia.modules.ha.auth.command.CredentialCommand;
import com.jalretia.modules.ha.auth.model.AddCredential;
import com.jalretia.modules.ha.auth.model.AddCredentials;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;
import com.jalretia.modules.ha.auth.model.DeleteCredential;
import com.jalretia.modules.ha.auth.model.RemoveCredentialsByAccountId;
import com.jalretia.modules.ha.auth.model.UpdateCredential;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.inject.Inject;

public class CredentialCommandEncoder implements JsonEncoder<CredentialCommand> {

  private final AddCredentialCodec.Encoder addCredentialEncoder;
  private final AddCredentialsCodec.Encoder addCredentialsEncoder;
  private final DeleteAccountCredentialsCodec.Encoder deleteAccountCredentialsEncoder;
  private final DeleteCredentialCodec.Encoder deleteCredentialEncoder;
  private final UpdateCredentialCodec.Encoder updateCredentialEncoder;
  private final RemoveCredentialsByAccountIdCodec.Encoder removeCredentialsByAccountIdEncoder;

  @Inject
  public CredentialCommandEncoder(AddCredentialCodec.Encoder addCredentialEncoder,
      AddCredentialsCodec.Encoder addCredentialsEncoder,
      DeleteAccountCredentialsCodec.Encoder deleteAccountCredentialsEncoder,
      DeleteCredentialCodec.Encoder deleteCredentialEncoder,
      UpdateCredentialCodec.Encoder updateCredentialEncoder,
      RemoveCredentialsByAccountIdCodec.Encoder removeCredentialsByAccountIdEncoder) {

    this.addCredentialEncoder = addCredentialEncoder;
    this.addCredentialsEncoder = addCredentialsEncoder;
    this.deleteAccountCredentialsEncoder = deleteAccountCredentialsEncoder;
    this.deleteCredentialEncoder = deleteCredentialEncoder;
    this.updateCredentialEncoder = updateCredentialEncoder;
    this.removeCredentialsByAccountIdEncoder = removeCredentialsByAccountIdEncoder;
  }

  @Override
  public IContainer encode(CredentialCommand v) {
    // Checks run in this fixed order and the first match returns at once, so a command is handed
    // to exactly one encoder.
    if (v instanceof AddCredential) {
      return addCredentialEncoder.encode((AddCredential) v);
    }
    if (v instanceof AddCredentials) {
      return addCredentialsEncoder.encode((AddCredentials) v);
    }
    if (v instanceof DeleteAccountCredentials) {
      return deleteAccountCredentialsEncoder.encode((DeleteAccountCredentials) v);
    }
    if (v instanceof DeleteCredential) {
      return deleteCredentialEncoder.encode((DeleteCredential) v);
    }
    if (v instanceof UpdateCredential) {
      return updateCredentialEncoder.encode((UpdateCredential) v);
    }
    if (v instanceof RemoveCredentialsByAccountId) {
      return removeCredentialsByAccountIdEncoder.encode((RemoveCredentialsByAccountId) v);
    }
    // Reached for any subtype without a branch here, and also for null, since instanceof is false
    // for null; that case gives the message "Cant encode null". Supporting a new command type
    // needs a new field, constructor parameter and branch.
    throw new UnsupportedOperationException("Cant encode " + v);
  }
}
