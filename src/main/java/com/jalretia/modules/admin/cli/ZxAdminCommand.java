package com.jalretia.modules.admin.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Base for the admin commands whose requests go to the "ZxAdmin" module.
 */
public abstract class ZxAdminCommand extends ZxCommand {

  public ZxAdminCommand(ZxCommand parent) {
    super(parent);
  }

  public ZxAdminCommand(ZxCommand parent, ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getModuleName() {
    return "ZxAdmin";
  }
}
