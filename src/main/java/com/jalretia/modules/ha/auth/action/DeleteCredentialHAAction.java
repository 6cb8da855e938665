/*
 * Replays a delete-credential message against one of two credential repositories, passing the user
 * id together with the credential's own id. The repository is chosen per message by comparing its
 * server id with this server's id.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.DeleteCredentialCodec;
import com.jalretia.modules.ha.auth.model.DeleteCredential;

import javax.inject.Inject;

public class DeleteCredentialHAAction extends CodecHAAction<DeleteCredential> {

  private final ConfigAccessor configAccessor;
  private final ICredentialRepository notifyRepo;
  /**
   * Held as the interface type even though a CredentialRepository is injected, so both branches of
   * replicate call deleteCredential through ICredentialRepository.
   */
  private final ICredentialRepository dbRepo;

  /**
   * The notifying ICredentialRepository serves messages for this server and the plain
   * CredentialRepository serves the rest.
   */
  @Inject
  public DeleteCredentialHAAction(
      ConfigAccessor configAccessor,
      DeleteCredentialCodec.Decoder decoder, DeleteCredentialCodec.Encoder encoder,
      ICredentialRepository notifyRepo, CredentialRepository dbRepo) {
    super("AuthDeleteCredential", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, DeleteCredential v) {
    // Both arguments, the user id and v.getId(), go to whichever repository is chosen. A null
    // serverId throws from equals inside the Try.of supplier rather than selecting dbRepo.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.deleteCredential(v.getUserId(), v.getId())
            : dbRepo.deleteCredential(v.getUserId(), v.getId()));
  }
}
