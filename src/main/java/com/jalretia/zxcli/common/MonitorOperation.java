/*
 * Command that follows a running operation identified by UUID. It asks the operation's host for
 * the operation name, then searches the whole command tree from the root for the command declaring
 * that operation name. That command's progress template is passed to ZxOperationProgressMonitor.
 * If the name cannot be fetched or no command matches, exec prints a short message instead, and it
 * returns 0 either way.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.Error.CannotRetrieveOperationNameError;
import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.parsing.ZxDefaultParser;
import com.jalretia.zxcli.utils.ZxOperationProgressMonitor;

import java.util.List;
import java.util.UUID;

public abstract class MonitorOperation extends ZxCommand {

    public MonitorOperation(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        return new ZxCLIParameter[] {
                new ZxCLIParameter("operation_uuid", "operationId", true, UUID.class),
                new ZxCLIParameter("operation_host", "operationHost", false, String.class)
        };
    }

    @Override
    public int exec(String[] args) throws Exception {
        // Parse command line
        JSONObject tmp = new JSONObject();
        // Seeded before parsing so that the host stays localhost unless the parser replaces it
        // with operation_host.
        tmp.put("operationHost", "localhost");
        new ZxDefaultParser(getSchema()).applySchema(tmp, args);

        // A malformed UUID string makes fromString throw IllegalArgumentException, which the
        // ZxError catch below does not catch.
        UUID operationId = UUID.fromString(tmp.getString("operationId"));
        String host = tmp.getString("operationHost");

        // Get operation command needed to get the progress template
        try {
            // The name lookup runs on the operation's host, while the command search is purely
            // local.
            ZxCommand commandToMonitor = getOperationCommand(getRoot(), getOperationName(getModuleName(), operationId, host));
            if (commandToMonitor == null) {
                System.out.println("Unable to monitor operation " + operationId);
                return 0;
            }

            // Monitor the given operation
            new ZxOperationProgressMonitor(this).
                    monitorProgress(getModuleName(), operationId, host, true, commandToMonitor.getProgressTemplate());
        } catch (ZxError e) {
            // If we can't get target host or name of the operation simply exit
            System.out.println("Unable to monitor operation " + operationId);
            return 0;
        }
        return 0;
    }

    /**
     * Depth-first search that checks every child subtree before the node itself. The deepest match
     * in the first matching branch wins, and null means no command in the tree declares this
     * operation name.
     */
    private ZxCommand getOperationCommand(ZxCommand command, String operationName) {
        // Recursively get the command that is able to monitor this operation
        List<ZxCommand> subCommands = command.getSubCommands();
        for (ZxCommand cmd : subCommands) {
            ZxCommand opCom = getOperationCommand(cmd, operationName);
            if (opCom != null)
                return opCom;
        }
        if (operationName.equals(command.getCommandOperationName()))
            return command;
        return null;
    }

    @Override
    public String getCommandName() {
        return "monitor";
    }

    @Override
    public String getDescription() {
        return "Monitor a running operation";
    }

    private String getOperationName(String module, UUID uuid, String host) throws ZxError, JSONException {
        JSONObject request = new JSONObject();
        request.put("module", module);
        request.put("action", "getOperation");
        request.put("operationId", uuid.toString());

        // Execute the get operation request
        JSONObject info = getCommandExecutor().doRequest(request, host);

        // Check for execution error
        JSONObject hostObject = info.getJSONObject("response").getJSONObject(host);
        // On failure, a diagnostic is written to stderr before throwing, and exec catches the
        // throw to print its own short message.
        if (!hostObject.getBoolean("ok")) {
            String error = hostObject.getString("error");
            if (error == null)
                System.err.println(new ZxResponseFormatter().format(info, this.isJSONOutput()));
            else
                System.err.println(ErrorCodes.buildError(hostObject.getJSONObject("error")).getMessage() + "\n");

            throw new CannotRetrieveOperationNameError();
        }
        JSONObject response = hostObject.getJSONObject("response");

        // The operation's name is what getOperationCommand compares with getCommandOperationName.
        return response.getString("name");
    }
}
