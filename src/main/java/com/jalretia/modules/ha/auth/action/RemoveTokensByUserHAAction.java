/*
 * Replays the removal of one user's tokens, received as a RemoveTokensByUser message, by calling
 * removeTokensByUser on one of two token repositories. The decoder and encoder from
 * RemoveTokensByUserCodec go to the base class with the action name.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITokenRepository;
import com.jalretia.modules.auth.repository.TokenRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.RemoveTokensByUserCodec;
import com.jalretia.modules.ha.auth.model.RemoveTokensByUser;

import javax.inject.Inject;

public class RemoveTokensByUserHAAction extends CodecHAAction<RemoveTokensByUser> {

  private final ConfigAccessor configAccessor;
  private final ITokenRepository notifyRepo;
  private final TokenRepository dbRepo;

  @Inject
  public RemoveTokensByUserHAAction(
      ConfigAccessor configAccessor,
      RemoveTokensByUserCodec.Decoder decoder,
      RemoveTokensByUserCodec.Encoder encoder,
      ITokenRepository notifyRepo,
      TokenRepository dbRepo) {
    super("AuthRemoveTokensByUser",
        decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * Routes by origin: a serverId equal to the current server id selects the ITokenRepository
   * instance, any other id selects the TokenRepository, and only the message's user id is passed
   * on.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId, RemoveTokensByUser v) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? notifyRepo.removeTokensByUser(v.getUserId())
        : dbRepo.removeTokensByUser(v.getUserId()));
  }
}
