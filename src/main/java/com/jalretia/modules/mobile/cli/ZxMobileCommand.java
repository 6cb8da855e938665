package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

/**
 * Base for the mobile commands whose requests go to the "ZxMobile" module.
 */
public abstract class ZxMobileCommand extends ZxCommand {

  public ZxMobileCommand(ZxCommand parent) {
    super(parent);
  }

  public ZxMobileCommand(ZxCommand parent, ZxFormatter responseFormatter) {
    super(parent, responseFormatter);
  }

  @Override
  public String getModuleName() {
    return "ZxMobile";
  }
}
