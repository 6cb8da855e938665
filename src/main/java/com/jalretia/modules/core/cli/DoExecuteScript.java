/*
 * Hidden command doExecuteScript that declares only its arguments and help text, leaving execution
 * to the inherited ZxCoreCommand. scriptFile is required and names a file or directory, and the
 * optional Boolean zipped marks it as a zip archive of Python scripts.
 */
package com.jalretia.modules.core.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DoExecuteScript extends ZxCoreCommand {

  public DoExecuteScript(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    return new ZxCLIParameter[] {
      new ZxCLIParameter("scriptFile", "scriptFile", true, String.class)
          .setExample("specify which is the file or directory to execute."),
      new ZxCLIParameter("zipped", "zipped", false, Boolean.class)
          .setExample("specify that the file is a zip.")
    };
  }

  @Override
  public boolean isHidden() {
    return true;
  }

  @Override
  public String getCommandName() {
    return "doExecuteScript";
  }

  @Override
  public String getDescription() {
    return "Execute a single Python script, a directory with Python files or a compressed file"
        + " with Python scripts in it.";
  }
}
