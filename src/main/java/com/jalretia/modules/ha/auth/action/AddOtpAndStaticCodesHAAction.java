/*
 * Replays an add-OTP-and-static-codes command by handing its OTP table record, as one object, to
 * one of two OTP repositories. The server id in the message decides which repository gets the
 * record. The codec pair reaches CodecHAAction through the constructor.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.AddOtpAndStaticCodesCodec;
import com.jalretia.modules.ha.auth.model.AddOtpAndStaticCodesCommand;

import javax.inject.Inject;

public class AddOtpAndStaticCodesHAAction extends CodecHAAction<AddOtpAndStaticCodesCommand> {

  private final ConfigAccessor configAccessor;
  private final IOtpRepository notifyRepo;
  private final OtpRepository dbRepo;

  @Inject
  public AddOtpAndStaticCodesHAAction(
      ConfigAccessor configAccessor,
      AddOtpAndStaticCodesCodec.Decoder decoder,
      AddOtpAndStaticCodesCodec.Encoder encoder,
      IOtpRepository notifyRepo,
      OtpRepository dbRepo) {
    super("AuthAddOtpAndStaticCodes", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, AddOtpAndStaticCodesCommand message) {
    // Both branches call addOneTimePassword with the identical record. The only difference is the
    // receiver: the IOtpRepository when serverId equals the configured current server id,
    // otherwise the OtpRepository. The static codes travel inside that record and are not handled
    // separately here.
    return Try.of(
        () -> serverId.equals(configAccessor.getCurrentServerId())
            ? notifyRepo.addOneTimePassword(message.getOtpTableRecord())
            : dbRepo.addOneTimePassword(message.getOtpTableRecord()));
  }
}
