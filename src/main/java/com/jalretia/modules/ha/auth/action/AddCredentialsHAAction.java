/*
 * Replays an add-credentials message by passing its user id and credentials to one of two
 * credential repositories. The choice depends on whether the message's server id equals this
 * server's id. Decoding and encoding are left to the codec pair handed to CodecHAAction.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.AddCredentialsCodec;
import com.jalretia.modules.ha.auth.model.AddCredentials;

import javax.inject.Inject;

public class AddCredentialsHAAction extends CodecHAAction<AddCredentials> {

  private final ConfigAccessor configAccessor;
  private final ICredentialRepository notifyRepo;
  private final CredentialRepository dbRepo;

  @Inject
  public AddCredentialsHAAction(
      ConfigAccessor configAccessor,
      AddCredentialsCodec.Decoder decoder, AddCredentialsCodec.Encoder encoder,
      ICredentialRepository notifyRepo, CredentialRepository dbRepo) {
    super("AuthAddCredentials", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, AddCredentials v) {
    // Both branches call addCredentials, the plural method, with the same two arguments. A change
    // to the argument list has to be made on both sides of the conditional or the two repositories
    // will diverge.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.addCredentials(v.getUserId(), v.getCredentials())
            : dbRepo.addCredentials(v.getUserId(), v.getCredentials()));
  }
}
