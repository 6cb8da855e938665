/*
 * Declares the hidden index subcommand, which sends IndexRequest to ZxDrive for one node id and
 * prints two usage samples.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveIndexCommand extends ZxCommand {

    public DriveIndexCommand(DriveCommand driveCommand) {
        super(driveCommand);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        return new ZxCLIParameter[]{
                new ZxCLIParameter("nodeId", "nodeId", true, String.class),
        };
    }

    @Override
    public String getModuleName() {
        return "ZxDrive";
    }

    @Override
    public String getCommandName() {
        return "index";
    }

    @Override
    public String getPAPIRequestName() {return "IndexRequest";}

    @Override
    public String getDescription() {
        return "index item";
    }

    @Override
    public String getUsageExample() {
        String commandBase =
          "zxsuite drive " + getCommandName() + " user@example.com/%s";
        StringBuilder example = new StringBuilder();
        example.append(String.format(commandBase, "LOCAL_ROOT")).append("\n");
        // The second line gets no trailing newline, so the result ends right after the id.
        example.append(String.format(commandBase, "a745cc5a-16fc-44aa-a366-c88b620133e0"));
        return example.toString();
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
