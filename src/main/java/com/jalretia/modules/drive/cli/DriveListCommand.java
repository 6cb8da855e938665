/*
 * Declares the hidden list subcommand, which sends ListRequest to ZxDrive to list a folder by node
 * id, optionally for a given requester.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveListCommand extends ZxCommand {

    public DriveListCommand(DriveCommand driveCommand) {
        super(driveCommand);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // nodeId is flagged true and requester false, so the usage example passes only the node
        // path.
        return new ZxCLIParameter[]{
                new ZxCLIParameter("nodeId", "nodeId", true, String.class),
            new ZxCLIParameter("requester", "requester", false, String.class),
        };
    }

    @Override
    public String getModuleName() {
        return "ZxDrive";
    }

    @Override
    public String getCommandName() {
        return "list";
    }

    @Override
    public String getPAPIRequestName() {return "ListRequest";}

    @Override
    public String getDescription() {
        return "list folder content";
    }

    @Override
    public String getUsageExample() {
        // The path pairs an account with LOCAL_ROOT, the same root token used in the index and
        // getAcl samples.
        return "zxsuite drive list user@example.com/LOCAL_ROOT";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

}
