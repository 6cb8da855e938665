/*
 * Replays a token deletion by passing its token id to one of two token repositories. The
 * repository is chosen per message from the server id, and the name and codec pair are handed to
 * CodecHAAction at construction.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.DeleteTokenCodec;
import com.jalretia.modules.ha.auth.model.DeleteToken;

import javax.inject.Inject;

public class DeleteTokenHAAction extends CodecHAAction<DeleteToken> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public DeleteTokenHAAction(
      ConfigAccessor configAccessor,
      DeleteTokenCodec.Decoder decoder, DeleteTokenCodec.Encoder encoder,
      ITokenRepository notifyRepo, TokenRepository dbRepo) {
    super("AuthDeleteToken", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, DeleteToken v) {
    // A serverId equal to the configured current server id selects the ITokenRepository, and any
    // other value selects the TokenRepository. In both cases deleteToken receives just the token
    // id.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.deleteToken(v.getTokenId())
            : dbRepo.deleteToken(v.getTokenId()));
  }
}
