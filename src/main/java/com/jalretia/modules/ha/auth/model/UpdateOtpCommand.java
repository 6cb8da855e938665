package com.jalretia.modules.ha.auth.model;

import com.jalretia.modules.ha.auth.command.OtpCommand;
import com.tordara.jalretia.lib.container.contracts.IContainer;

/**
 * Changes one one-time password of a user; the action says how, and its params carry what the
 * action needs ("active" for SET_ACTIVE).
 */
public class UpdateOtpCommand implements OtpCommand {

  public enum Action {
    RESET_ATTEMPTS,
    INCREMENT_ATTEMPTS,
    SET_ACTIVE
  }

  private final String serverId;
  private final String userId;
  private final String otpId;
  private final Action action;
  private final IContainer actionParams;

  public UpdateOtpCommand(
      String serverId,
      String userId,
      String otpId,
      Action action,
      IContainer actionParams) {
    this.serverId = serverId;
    this.userId = userId;
    this.otpId = otpId;
    this.action = action;
    this.actionParams = actionParams;
  }

  public String getServerId() {
    return serverId;
  }

  public String getUserId() {
    return userId;
  }

  public String getOtpId() {
    return otpId;
  }

  public Action getAction() {
    return action;
  }

  public IContainer getActionParams() {
    return actionParams;
  }
}
