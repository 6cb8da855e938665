/*
 * Replays a one-time-password change whose message names one of three actions: reset attempts,
 * increment attempts or set the active flag. replicate picks the repository from the sender's
 * server id. getResult then maps the action to the matching call on whichever repository it
 * receives, so both branches share one dispatch.
 */
package com.jalretia.modules.ha.auth.action;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Try;
import com.jalretia.modules.auth.repository.IOtpRepository;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.ha.auth.CodecHAAction;
import com.jalretia.modules.ha.auth.codec.UpdateOtpCodec;
import com.jalretia.modules.ha.auth.model.UpdateOtpCommand;
import com.jalretia.modules.ha.auth.model.UpdateOtpCommand.Action;

import java.util.UUID;

import javax.inject.Inject;

public class UpdateOtpHAAction extends CodecHAAction<UpdateOtpCommand> {

  private final ConfigAccessor configAccessor;
  private final IOtpRepository notifyRepo;
  /**
   * OtpRepository is passed to getResult as an IOtpRepository, so it must implement that
   * interface.
   */
  private final OtpRepository dbRepo;

  @Inject
  public UpdateOtpHAAction(
      ConfigAccessor configAccessor,
      UpdateOtpCodec.Decoder decoder,
      UpdateOtpCodec.Encoder encoder,
      IOtpRepository notifyRepo,
      OtpRepository dbRepo) {
    super("AuthUpdateOTP",
        decoder, encoder);
    this.configAccessor = configAccessor;
    this.notifyRepo = notifyRepo;
    this.dbRepo = dbRepo;
  }

  /**
   * The outer Try.of holds the Try that getResult returns, so the result is a Try wrapping another
   * Try.
   */
  @Override
  public Try<?> replicate(String serverId, String accountId, UpdateOtpCommand message) {
    return Try.of(() -> serverId
        .equals(configAccessor.getCurrentServerId())
        ? getResult(message, notifyRepo)
        : getResult(message, dbRepo));
  }

  /**
   * The action is tested in order: RESET_ATTEMPTS, then INCREMENT_ATTEMPTS, then SET_ACTIVE. Any
   * other action leaves action null, and null is what gets returned. Each branch parses the otp id
   * with UUID.fromString inside its own lambda, so a malformed id throws IllegalArgumentException
   * there.
   */
  private Try<?> getResult(UpdateOtpCommand message, IOtpRepository repo) {
    Try<?> action = null;
    if(message.getAction().equals(Action.RESET_ATTEMPTS)) {
      action = Try.of(() -> repo.resetOtpAttempts(UUID.fromString(message.getOtpId())));
    } else if (message.getAction().equals(Action.INCREMENT_ATTEMPTS)) {
      action = Try.of(() -> repo.incrementOtpAttempts(UUID.fromString(message.getOtpId())));
    } else if (message.getAction().equals(Action.SET_ACTIVE)) {
      // The "active" entry of actionParams is cast to Boolean; a value of any other type throws
      // ClassCastException.
      action = Try.of(() -> repo.updateOtp(UUID.fromString(message.getOtpId()),
          (Boolean)message.getActionParams().get("active")));
    }
    return action;
  }
}
