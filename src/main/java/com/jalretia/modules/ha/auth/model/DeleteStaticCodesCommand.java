package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.OtpCommand;

import java.util.Optional;

/**
 * Deletes one static code of a one-time password, or all of the user's codes when no id is given.
 */
public class DeleteStaticCodesCommand implements OtpCommand {

  private final String serverId;
  private final String userId;
  private final Optional<String> otpId;
  private final Optional<String> code;

  public DeleteStaticCodesCommand(
      String serverId,
      String userId,
      Optional<String> otpId,
      Optional<String> code) {
    this.serverId = serverId;
    this.userId = userId;
    this.otpId = otpId;
    this.code = code;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }

  public Optional<String> getOtpId() {
    return otpId;
  }

  public Optional<String> getCode() {
    return code;
  }
}
