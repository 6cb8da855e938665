/*
 * Hidden command doMimeView that declares one required string argument, mime, and otherwise relies
 * on ZxCoreCommand; only its name, description and visibility are set here.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoMimeView extends ZxCoreCommand {

  public DoMimeView(CoreCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {new ZxCLIParameter("mime", "mime", true, String.class)};
  }

  @Override
  public String getCommandName() {
    return "doMimeView";
  }

  @Override
  public String getDescription() {
    return "View mime details";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
