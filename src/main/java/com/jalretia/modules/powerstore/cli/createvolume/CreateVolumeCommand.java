/*
 * Parent command for volume creation. Run by itself, it only prints help for its subcommands.
 * getSubCommands supplies one subcommand per store type plus the centralized one, each built with
 * this command as parent. The static checkVolumeType validates a request's volumeType field
 * against a fixed table of names.
 */
package com.jalretia.modules.powerstore.cli.createvolume;

import com.jalretia.lib.Error.InvalidVolumeTypeError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.powerstore.cli.ZxPowerstoreCommand;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateVolumeCommand extends ZxPowerstoreCommand {

  /**
   * Keys are lowercase because checkVolumeType lowercases the input before lookup. index is
   * accepted here, although the schema example lists only primary and secondary.
   */
  private static final HashMap<String, Integer> volumeTypeMap = new HashMap<String, Integer>() {
    {
      put("primary",   1);
      put("secondary", 2);
      put("index",     10);
    }
  };

  public CreateVolumeCommand(ZxCommand parent) {
    super(parent);
  }

  @Override
  public int exec(String[] args) throws Exception {
    System.out.println(new ZxDefaultHelpGenerator(this).getSubCommandsHelp());

    return 0;
  }

  @Override
  public String getDescription() {
    return "Create a volume on the server";
  }

  @Override
  public String getCommandName() {
    return "doCreateVolume";
  }

  @Override
  public String getUsageExample() {
    return "zxsuite " + this.getParentCommand().getCommandName()
        + " docreatevolume secondary \"volume B\" \"/opt/zimbra/store_B/\" true 4096\n"
        + "Creates a new secondary volume named \"volume B\" in /opt/zimbra/store_B/, "
        + "with compression and compression threshold to 4096 bytes";
  }

  public static void checkVolumeType(JSONObject request) throws InvalidVolumeTypeError {
    // For example, Secondary becomes secondary and maps to 2. tertiary has no entry, leaves
    // volumeType null and throws InvalidVolumeTypeError. The mapped number is never handed back to
    // the caller.
    final String volumeTypeString = request.getString("volumeType").toLowerCase();

    Integer volumeType = null;

    if(volumeTypeMap.containsKey(volumeTypeString)) {
      volumeType = volumeTypeMap.get(volumeTypeString);
    }

    if(volumeType == null) {
      throw new InvalidVolumeTypeError();
    }
  }

  @Override
  public List<ZxCommand> getSubCommands() {
    // A fresh list of new subcommand instances is built on every call, with the centralized
    // command added last.
    List<ZxCommand> commands = new ArrayList<>();
    commands.add(new CreateFileBlobVolumeCommand(this));
    commands.add(new CreateOpenIOVolumeCommand(this));
    commands.add(new CreateS3VolumeCommand(this));
    commands.add(new CreateSwiftVolumeCommand(this));
    commands.add(new CreateEMCVolumeCommand(this));
    commands.add(new CreateScalityS3VolumeCommand(this));
    commands.add(new CreateCloudianVolumeCommand(this));
    commands.add(new CreateCephVolumeCommand(this));
    commands.add(new CreateYandexVolumeCommand(this));
    commands.add(new CreateAlibabaVolumeCommand(this));
    commands.add(new CreateMinIOVolumeCommand(this));
    commands.add(new CreateCustomS3VolumeCommand(this));
    commands.add(new CreateCentralizedVolumeCommand(this));
    return commands;
  }
}
