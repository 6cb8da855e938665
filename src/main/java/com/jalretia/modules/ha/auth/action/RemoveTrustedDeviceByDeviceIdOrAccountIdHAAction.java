/*
 * Replays a trusted-device removal whose message carries a user id, a device id and an IP, and
 * hands all three to one of two trusted-device repositories. The decoder and encoder from the
 * matching codec go to the base class with the action name. The repository is chosen per call from
 * the sender's server id.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.repository.TrustedDeviceRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.RemoveTrustedDeviceByDeviceIdOrAccountIdCodec;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByDeviceIdOrAccountId;

import javax.inject.Inject;

public class RemoveTrustedDeviceByDeviceIdOrAccountIdHAAction extends
    CodecHAAction<RemoveTrustedDeviceByDeviceIdOrAccountId> {

  private final ConfigAccessor configAccessor;
  private final ITrustedDeviceRepository notifyRepo;
  /**
   * The constructor takes notifyRepo as the interface type and dbRepo as the concrete
   * TrustedDeviceRepository, and both are kept as given.
   */
  private final TrustedDeviceRepository dbRepo;

  @Inject
  public RemoveTrustedDeviceByDeviceIdOrAccountIdHAAction(
      ConfigAccessor configAccessor,
      RemoveTrustedDeviceByDeviceIdOrAccountIdCodec.Decoder decoder,
      RemoveTrustedDeviceByDeviceIdOrAccountIdCodec.Encoder encoder,
      ITrustedDeviceRepository notifyRepo, TrustedDeviceRepository dbRepo) {
    super("AuthRemoveTrustedDeviceByDeviceIdOrAccountId", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * Both branches pass user id, device id and IP in that order. The serverId-to-current-id
   * comparison alone decides the branch, and the message fields are read only after that choice.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId,
      RemoveTrustedDeviceByDeviceIdOrAccountId v) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? notifyRepo.removeTrustedDeviceByDeviceIdOrAccountId(v.getUserId(), v.getDeviceId(), v.getIp())
        : dbRepo.removeTrustedDeviceByDeviceIdOrAccountId(v.getUserId(), v.getDeviceId(), v.getIp()));
  }
}
