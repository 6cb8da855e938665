/*
 * Replays the removal of trusted devices for an account, received as a
 * RemoveTrustedDeviceByAccountId message. The codec pair goes to the base class with the action
 * name. replicate sends the call to one of two trusted-device repositories, depending on whether
 * the message came from this server or another one.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.repository.TrustedDeviceRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.RemoveTrustedDeviceByAccountIdCodec;
import com.jalretia.modules.ha.auth.model.RemoveTrustedDeviceByAccountId;

import javax.inject.Inject;

public class RemoveTrustedDeviceByAccountIdHAAction extends CodecHAAction<RemoveTrustedDeviceByAccountId> {

  private final ConfigAccessor configAccessor;
  /**
   * notifyRepo handles messages whose serverId is this server's own id; dbRepo handles those from
   * any other server.
   */
  private final ITrustedDeviceRepository notifyRepo;
  private final TrustedDeviceRepository dbRepo;

  @Inject
  public RemoveTrustedDeviceByAccountIdHAAction(
      ConfigAccessor configAccessor,
      RemoveTrustedDeviceByAccountIdCodec.Decoder decoder,
      RemoveTrustedDeviceByAccountIdCodec.Encoder encoder,
      ITrustedDeviceRepository notifyRepo,
      TrustedDeviceRepository dbRepo) {
    super("AuthRemoveTrustedDeviceByAccountId", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * The value handed to the repository is the message's user id, not the accountId parameter of
   * replicate. The same id goes to whichever repository the serverId comparison selects.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId, RemoveTrustedDeviceByAccountId v) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? notifyRepo.removeTrustedDeviceByAccountId(v.getUserId())
        : dbRepo.removeTrustedDeviceByAccountId(v.getUserId()));
  }
}
