/*
 * Replays the removal of the tokens bound to one credential of one user, received as a
 * RemoveTokensByCredential message. The codec's decoder and encoder go to the base class together
 * with the action name. replicate then picks which of two token repositories performs the removal
 * by comparing the sending server's id with this server's id.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.RemoveTokensByCredentialCodec;
import com.jalretia.modules.ha.auth.model.RemoveTokensByCredential;

import javax.inject.Inject;

public class RemoveTokensByCredentialHAAction extends CodecHAAction<RemoveTokensByCredential> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public RemoveTokensByCredentialHAAction(
      ConfigAccessor configAccessor,
      RemoveTokensByCredentialCodec.Decoder decoder,
      RemoveTokensByCredentialCodec.Encoder encoder,
      ITokenRepository notifyRepo,
      TokenRepository dbRepo) {
    super("AuthRemoveTokensByCredential",
        decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * When serverId equals configAccessor.getCurrentServerId() the ITokenRepository instance runs
   * the removal, otherwise the TokenRepository does; both get the credential id before the user
   * id. serverId is dereferenced inside the lambda, so a null one fails there.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId, RemoveTokensByCredential v) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? notifyRepo.removeTokensByCredential(v.getCredentialId(), v.getUserId())
        : dbRepo.removeTokensByCredential(v.getCredentialId(), v.getUserId()));
  }
}
