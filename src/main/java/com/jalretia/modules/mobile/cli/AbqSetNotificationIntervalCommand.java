/*
 * Declares the setNotificationInterval subcommand of ABQ, which takes one required interval string
 * such as 45m, 6h, 1d or 0. Its constructor accepts only an AbqCommand as parent.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class AbqSetNotificationIntervalCommand extends ZxCommand {

  public AbqSetNotificationIntervalCommand(AbqCommand abqCommand) {
    super(abqCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("interval", "interval", true, String.class).setExample("45m|6h|1d|0")
    };
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }

  @Override
  public String getCommandName() {
    return "setNotificationInterval";
  }

  @Override
  public String getDescription() {
    return "Set the notification interval for new quarantined devices";
  }

  @Override
  public String getUsageExample() {
    // Pairs each sample with its meaning: m stands for minutes, h for hours and d for days, and 0
    // turns the notifications off.
    return "Set notification of new quarantined devices every 45 minutes\n"
        + "zxsuite mobile abq setNotificationInterval 45m\n"
        + "Set notification of new quarantined devices every 6 hours\n"
        + "zxsuite mobile abq setNotificationInterval 6h\n"
        + "Set notification of new quarantined devices once every day\n"
        + "zxsuite mobile abq setNotificationInterval 1d\n"
        + "Disable notifications of new quarantined devices\n"
        + "zxsuite mobile abq setNotificationInterval 0\n";
  }
}
