/*
 * Declares the hidden upload subcommand, which sends a request named upload to ZxDrive with a
 * target, a file name, a MIME type and a file argument.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveUploadCommand extends ZxCommand {

  /**
   * Takes any ZxCommand as its parent, whereas the other drive subcommands require a DriveCommand.
   */
  public DriveUploadCommand(ZxCommand driveCommand) {
    super(driveCommand);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // All four parameters are flagged true. Only the MIME type parameter has different first and
    // second names, mime-type and mimeType.
    return new ZxCLIParameter[]{
            new ZxCLIParameter("target", "target", true, String.class),
            new ZxCLIParameter("name", "name", true, String.class),
            new ZxCLIParameter("mime-type", "mimeType", true, String.class),
            new ZxCLIParameter("file", "file", true, String.class),
    };
  }

  @Override
  public String getModuleName() {
    return "ZxDrive";
  }

  @Override
  public String getCommandName() {
    return "upload";
  }

  @Override
  public String getPAPIRequestName() {return "upload";}

  @Override
  public String getDescription() {
    return "Upload file to drive";
  }

  @Override
  public boolean isHidden() {
    return true;
  }
}
