/*
 * Replays a change to one token's active flag, received as an UpdateTokenActive message, on one of
 * two token repositories. The codec's decoder and encoder go to the base class with the action
 * name.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.UpdateTokenActiveCodec;
import com.jalretia.modules.ha.auth.model.UpdateTokenActive;

import javax.inject.Inject;

public class UpdateTokenActiveHAAction extends CodecHAAction<UpdateTokenActive> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public UpdateTokenActiveHAAction(
      ConfigAccessor configAccessor,
      UpdateTokenActiveCodec.Decoder decoder,
      UpdateTokenActiveCodec.Encoder encoder,
      ITokenRepository notifyRepo,
      TokenRepository dbRepo) {
    super("AuthUpdateTokenActive",
        decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * A serverId equal to the current server id selects the ITokenRepository instance, and any other
   * id selects the TokenRepository. Each receives the token id and the active value from the
   * message.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId, UpdateTokenActive v) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? notifyRepo.updateTokenActive(v.getTokenId(), v.getActive())
        : dbRepo.updateTokenActive(v.getTokenId(), v.getActive()));
  }
}
