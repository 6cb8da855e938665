/*
 * Declares the getBackupInfo command with a single optional backup_path mapped to dataPath, with
 * the empty string as its default. It overrides no exec, so parsing, the request and the output
 * come from the parent class, which also receives the formatter passed to the constructor.
 */
package com.jalretia.modules.backup.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxPath;
import com.jalretia.zxcli.format.ZxFormatter;

public class GetBackupInfo extends ZxBackupCommand
{
  public GetBackupInfo(ZxCommand parent, ZxFormatter responseFormatter)
  {
    super(parent, responseFormatter);
  }

  @Override
  public ZxCLIParameter[] getSchema()
  {
    return new ZxCLIParameter[]{
      new ZxCLIParameter("backup_path", "dataPath", false, ZxPath.class)
        .setDefaultValue("")
    };
  }

  @Override
  public String getUsageExample()
  {
    return "zxsuite backup getbackupinfo /opt/zimbra/backup/jalretia/\n" +
           "Shows all information about the backup directory '/opt/zimbra/backup/jalretia/'";
  }

  @Override
  public String getDescription()
  {
    return "Displays informations about the backup system";
  }

  @Override
  public String getCommandName()
  {
    return "getBackupInfo";
  }
}
