package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.common.SetCommand;

/**
 * Generic set command bound to the ZxMobile module and visible only inside this package.
 */
class MobileSetCommand extends SetCommand {

  public MobileSetCommand(ZxCommand parent) {
    super(parent);
  }

  public String getModuleName() {
    return "ZxMobile";
  }
}
