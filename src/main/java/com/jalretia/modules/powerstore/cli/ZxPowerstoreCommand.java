package com.jalretia.modules.powerstore.cli;

import com.jalretia.zxcli.ZxCommand;

/**
 * Base for the powerstore commands whose requests go to the "ZxPowerstore" module.
 */
public abstract class ZxPowerstoreCommand extends ZxCommand {

  public ZxPowerstoreCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return "ZxPowerstore";
  }
}
