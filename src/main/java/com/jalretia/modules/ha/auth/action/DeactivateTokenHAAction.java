/*
 * Replays a token-deactivation message by passing its token id to one of two token repositories.
 * The repository is chosen per message from its server id, and the decoder and encoder are wired
 * into CodecHAAction by the constructor.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.DeactivateTokenCodec;
import com.jalretia.modules.ha.auth.model.DeactivateToken;

import javax.inject.Inject;

public class DeactivateTokenHAAction extends CodecHAAction<DeactivateToken> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public DeactivateTokenHAAction(
      ConfigAccessor configAccessor,
      DeactivateTokenCodec.Decoder decoder, DeactivateTokenCodec.Encoder encoder,
      ITokenRepository notifyRepo, TokenRepository dbRepo) {
    super("AuthDeactivateToken", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, DeactivateToken v) {
    // Mirrors the activation action but calls deactivateToken. The ITokenRepository handles
    // messages whose serverId equals the configured current server id, and the TokenRepository
    // handles all others.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.deactivateToken(v.getTokenId())
            : dbRepo.deactivateToken(v.getTokenId()));
  }
}
