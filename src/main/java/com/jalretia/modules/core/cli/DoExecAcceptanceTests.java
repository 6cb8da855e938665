/*
 * Hidden ZxCore command doExecAcceptanceTests that declares a required jar_path and optional
 * package_name and class_name arguments. It sets only name, description and visibility, so running
 * it uses what ZxCoreCommand provides.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCLIParameter;

public class DoExecAcceptanceTests extends ZxCoreCommand {

  public DoExecAcceptanceTests(CoreCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("jar_path", "jarPath", true, String.class),
      new ZxCLIParameter("package_name", "packageName", false, String.class),
      new ZxCLIParameter("class_name", "className", false, String.class)
    };
  }

  @Override
  public String getCommandName() {
    return "doExecAcceptanceTests";
  }

  @Override
  public String getDescription() {
    return "Execute acceptance test on running zimbra";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
