/*
 * Declares the hidden search subcommand, which sends SearchRequest to ZxDrive. It takes a node, a
 * paging window given as offset and limit, a query and an optional requester.
 */
package com.jalretia.modules.drive.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public class DriveSearchCommand extends ZxCommand {
    public DriveSearchCommand(DriveCommand driveCommand) {
        super(driveCommand);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // The four parameters before requester are all flagged true, and the usage sample passes
        // them in this order.
        return new ZxCLIParameter[]{
                new ZxCLIParameter("nodeId", "nodeId", true, String.class),
                new ZxCLIParameter("offset", "offset", true, Integer.class),
                new ZxCLIParameter("limit", "limit", true, Integer.class),
                new ZxCLIParameter("query", "query", true, String.class),
                new ZxCLIParameter("requester", "requester", false, String.class)
        };
    }

    @Override
    public String getModuleName() {
        return "ZxDrive";
    }

    @Override
    public String getCommandName() {
        return "search";
    }

    @Override
    public String getPAPIRequestName() {return "SearchRequest";}

    @Override
    public String getDescription() {
        return "index item";
    }

    @Override
    public String getUsageExample() {
        return String.format("zxsuite drive %s user@example.com/LOCAL_ROOT %s %s \"%s\"",
                getCommandName(), 0, 100, "content:\"ciao mondo!\" name:file.txt");
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
