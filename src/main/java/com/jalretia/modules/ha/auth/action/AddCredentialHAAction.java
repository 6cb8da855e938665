/*
 * Replays an add-credential message against one of two credential repositories, forwarding the
 * user id and the credentials it carries. CodecHAAction receives the action name and codec pair in
 * the constructor. replicate makes the routing choice separately for each message.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.AddCredentialCodec;
import com.jalretia.modules.ha.auth.model.AddCredential;

import javax.inject.Inject;

public class AddCredentialHAAction extends CodecHAAction<AddCredential> {

  private final ConfigAccessor configAccessor;
  private final ICredentialRepository notifyRepo;
  private final CredentialRepository dbRepo;

  @Inject
  public AddCredentialHAAction(
      ConfigAccessor configAccessor,
      AddCredentialCodec.Decoder decoder, AddCredentialCodec.Encoder encoder,
      ICredentialRepository notifyRepo, CredentialRepository dbRepo) {
    super("AuthAddCredential", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, AddCredential v) {
    // Only an exact string match between serverId and the configured current server id selects the
    // ICredentialRepository. A null serverId does not fall through to the CredentialRepository:
    // equals is called on it, so it throws inside the Try.of supplier.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.addCredential(v.getUserId(), v.getCredentials())
            : dbRepo.addCredential(v.getUserId(), v.getCredentials()));
  }
}
