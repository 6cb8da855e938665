/*
 * Applies a replicated token-activation message to one of two token repositories, picked per
 * message by comparing the message's server id with this server's id. The constructor hands the
 * action name and codec pair to CodecHAAction. replicate forwards only the token id.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.ActivateTokenCodec;
import com.jalretia.modules.ha.auth.model.ActivateToken;

import javax.inject.Inject;

public class ActivateTokenHAAction extends CodecHAAction<ActivateToken> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public ActivateTokenHAAction(
      ConfigAccessor configAccessor,
      ActivateTokenCodec.Decoder decoder, ActivateTokenCodec.Encoder encoder,
      ITokenRepository notifyRepo, TokenRepository dbRepo) {
    super("AuthActivateToken", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, ActivateToken v) {
    // The current server id is read on every call, not cached at construction. A match sends the
    // token id to the ITokenRepository and any other id goes to the TokenRepository, with the call
    // made inside the supplier given to Try.of.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.activateToken(v.getTokenId())
            : dbRepo.activateToken(v.getTokenId()));
  }
}
