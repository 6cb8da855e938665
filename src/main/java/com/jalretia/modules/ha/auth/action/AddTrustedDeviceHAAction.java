/*
 * Replays an add-trusted-device message into one of two trusted-device repositories, chosen by
 * whether the message's server id is this server's id. The device id, IP, user id and expiration
 * are copied from the message as separate arguments.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.ITrustedDeviceRepository;
import com.jalretia.modules.auth.repository.TrustedDeviceRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.AddTrustedDeviceCodec;
import com.jalretia.modules.ha.auth.model.AddTrustedDevice;

import javax.inject.Inject;

public class AddTrustedDeviceHAAction extends CodecHAAction<AddTrustedDevice> {

  private final ConfigAccessor configAccessor;
  private final ITrustedDeviceRepository notifyRepo;
  private final TrustedDeviceRepository dbRepo;

  @Inject
  public AddTrustedDeviceHAAction(
      ConfigAccessor configAccessor,
      AddTrustedDeviceCodec.Decoder decoder, AddTrustedDeviceCodec.Encoder encoder,
      ITrustedDeviceRepository notifyRepo, TrustedDeviceRepository dbRepo) {
    super("AuthAddTrustedDevice", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, AddTrustedDevice v) {
    // Both calls take the arguments in the fixed order deviceId, ip, userId, expiration. If a type
    // or order changes on the repositories, both branches must be edited together. A null serverId
    // throws from equals inside the Try.of supplier.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.addTrustedDevice(v.getDeviceId(),
            v.getIp(), v.getUserId(), v.getExpiration())
            : dbRepo.addTrustedDevice(v.getDeviceId(),
            v.getIp(), v.getUserId(), v.getExpiration()));
  }
}
