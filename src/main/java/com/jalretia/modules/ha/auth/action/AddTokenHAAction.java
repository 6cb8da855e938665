/*
 * Replays an add-token message by passing the token object it carries to one of two token
 * repositories. The choice is made per message from its server id, and the name and codec pair are
 * handed to CodecHAAction at construction.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.AddTokenCodec;
import com.jalretia.modules.ha.auth.model.AddToken;

import javax.inject.Inject;

public class AddTokenHAAction extends CodecHAAction<AddToken> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public AddTokenHAAction(
      ConfigAccessor configAccessor,
      AddTokenCodec.Decoder decoder,
      AddTokenCodec.Encoder encoder,
      ITokenRepository notifyRepo,
      TokenRepository dbRepo) {
    super("AuthAddToken", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, AddToken v) {
    // A serverId equal to the configured current server id routes the token to the
    // ITokenRepository. Every other value routes it to the TokenRepository, and the call runs
    // inside the supplier given to Try.of.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.addToken(v.getToken())
            : dbRepo.addToken(v.getToken()));
  }
}
