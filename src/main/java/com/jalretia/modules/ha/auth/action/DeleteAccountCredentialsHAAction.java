/*
 * Replays a delete-account-credentials message by passing its user id to one of two credential
 * repositories. The message's server id, compared with this server's id, selects which one. Both
 * repositories are held through the ICredentialRepository type, so the same interface method is
 * called either way.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.CredentialRepository;
import com.jalretia.modules.auth.repository.ICredentialRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.DeleteAccountCredentialsCodec;
import com.jalretia.modules.ha.auth.model.DeleteAccountCredentials;

import javax.inject.Inject;

public class DeleteAccountCredentialsHAAction extends CodecHAAction<DeleteAccountCredentials> {

  private final ConfigAccessor configAccessor;
  private final ICredentialRepository notifyRepo;
  /**
   * Declared as ICredentialRepository although the constructor receives a CredentialRepository;
   * the assignment compiles because CredentialRepository is assignable to that interface. Only
   * interface methods are reachable through this field.
   */
  private final ICredentialRepository dbRepo;

  /**
   * notifyRepo is the bound ICredentialRepository, which notifies the replicas; dbRepo is the plain
   * CredentialRepository, which only writes the database.
   */
  @Inject
  public DeleteAccountCredentialsHAAction(
      ConfigAccessor configAccessor,
      DeleteAccountCredentialsCodec.Decoder decoder, DeleteAccountCredentialsCodec.Encoder encoder,
      ICredentialRepository notifyRepo, CredentialRepository dbRepo) {
    super("AuthDeleteAccountCredentials", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, DeleteAccountCredentials v) {
    // Routing depends only on serverId: equal to the current server id means notifyRepo, anything
    // else means dbRepo. The removal is keyed by the message's user id.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.deleteAccountCredentials(v.getUserId())
            : dbRepo.deleteAccountCredentials(v.getUserId()));
  }
}
