package com.jalretia.modules.core.cli;

import com.jalretia.lib.ModuleName;
import com.jalretia.zxcli.ZxCommand;

/**
 * Base for the core commands whose requests go to the "ZxCore" module.
 */
public abstract class ZxCoreCommand extends ZxCommand {

  public ZxCoreCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public String getModuleName() {
    return ModuleName.CORE.getModuleName();
  }
}
