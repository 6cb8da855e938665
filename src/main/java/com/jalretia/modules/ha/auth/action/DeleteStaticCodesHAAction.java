/*
 * Replays a static-code deletion by handing the command and the OTP repository that matches its
 * server id to a shared helper. The helper removes a single code from a given OTP, or every static
 * code for the user.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.DeleteStaticCodesCodec;
import com.jalretia.modules.ha.auth.model.DeleteStaticCodesCommand;

import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

public class DeleteStaticCodesHAAction extends CodecHAAction<DeleteStaticCodesCommand> {

  private final ConfigAccessor configAccessor;
  private final IOtpRepository notifyRepo;
  private final OtpRepository dbRepo;

  @Inject
  public DeleteStaticCodesHAAction(
      ConfigAccessor configAccessor,
      DeleteStaticCodesCodec.Decoder decoder,
      DeleteStaticCodesCodec.Encoder encoder,
      IOtpRepository notifyRepo,
      OtpRepository dbRepo) {
    super("AuthDeleteStaticCodes", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, DeleteStaticCodesCommand message) {
    // The same helper serves both branches, receiving the IOtpRepository when serverId equals the
    // current server id and the OtpRepository otherwise.
    return Try.of(() -> serverId.equals(configAccessor.getCurrentServerId())
        ? getResult(message, notifyRepo)
        : getResult(message, dbRepo));
  }

  /**
   * There are three cases. With an otpId and a code, deleteStaticCode runs on the parsed UUID and
   * the code. With an otpId but no code, the result is an empty Optional and nothing is deleted.
   * With no otpId, deleteStaticCodesByUserId runs whether or not a code is present.
   */
  private Optional<Integer> getResult(DeleteStaticCodesCommand message,
      IOtpRepository notifyRepo) {
    return message.getOtpId()
        .map(otpId -> message.getCode()
            .map(code -> notifyRepo.deleteStaticCode(UUID.fromString(otpId), code)))
        .orElseGet(() -> Optional.of(notifyRepo.deleteStaticCodesByUserId(message.getUserId())));
  }
}
