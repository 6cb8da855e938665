/*
 * Base for backup CLI commands that fixes the module name to "ZxBackup". Both constructors pass
 * the parent, and optionally a response formatter, straight to ZxCommand.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public abstract class ZxBackupCommand extends ZxCommand {

  public ZxBackupCommand(ZxCommand mParent) {
    super(mParent);
  }

  public ZxBackupCommand(ZxCommand mParent, ZxFormatter responseFormatter) {
    super(mParent, responseFormatter);
  }

  @Override
  public String getModuleName()  {
    return "ZxBackup";
  }


}
