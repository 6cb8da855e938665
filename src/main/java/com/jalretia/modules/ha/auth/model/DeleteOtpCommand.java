package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.OtpCommand;

import java.util.Optional;

/**
 * Deletes one one-time password, or all of the user's when no id is given.
 */
public class DeleteOtpCommand implements OtpCommand {

  private final String serverId;
  private final String userId;
  private final Optional<String> otpId;

  public DeleteOtpCommand(
      String serverId,
      String userId,
      Optional<String> otpId) {
    this.serverId = serverId;
    this.userId = userId;
    this.otpId = otpId;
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
}
