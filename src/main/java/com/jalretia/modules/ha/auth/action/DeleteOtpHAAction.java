/*
 * Replays an OTP deletion by passing the command to a shared helper along with whichever OTP
 * repository matches its server id. The helper deletes one OTP by id when the command carries one,
 * and otherwise deletes by user id.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.DeleteOtpCodec;
import com.jalretia.modules.ha.auth.model.DeleteOtpCommand;

import java.util.UUID;

import javax.inject.Inject;

public class DeleteOtpHAAction extends CodecHAAction<DeleteOtpCommand> {

  private final ConfigAccessor configAccessor;
  private final IOtpRepository notifyRepo;
  private final OtpRepository dbRepo;

  @Inject
  public DeleteOtpHAAction(
      ConfigAccessor configAccessor,
      DeleteOtpCodec.Decoder decoder,
      DeleteOtpCodec.Encoder encoder,
      IOtpRepository notifyRepo,
      OtpRepository dbRepo) {
    super("AuthDeleteOtp", decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  @Override
  public Try<?> replicate(String serverId, String accountId, DeleteOtpCommand message) {
    // Both branches call the same helper and differ only in the repository passed. This works
    // because OtpRepository is accepted where an IOtpRepository parameter is declared.
    return Try.of(() -> serverId.equals(configAccessor.getCurrentServerId())
        ? getResult(message, notifyRepo)
        : getResult(message, dbRepo));
  }

  /**
   * The parameter shadows the field of the same name and receives either repository. An otpId
   * present in the command is parsed with UUID.fromString, which throws on a malformed string.
   * Because orElseGet is lazy, deleteOtpByUserId runs only when otpId is empty.
   */
  private Integer getResult(DeleteOtpCommand message, IOtpRepository notifyRepo) {
    return message.getOtpId()
        .map(otpId -> notifyRepo.deleteOtpById(UUID.fromString(otpId)))
        .orElseGet(() -> notifyRepo.deleteOtpByUserId(message.getUserId()));
  }
}
