/*
 * Abstract stop command that fixes its name, description and a single required service_name string
 * argument; concrete subclasses supply the execution.
 */
package com.jalretia.zxcli.common;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;

public abstract class DoStopService extends ZxCommand {

    public DoStopService(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        // A one-entry schema, so service_name is the only argument, and it is required.
        return new ZxCLIParameter[] {
                new ZxCLIParameter("service_name", "service_name", true, String.class)
        };
    }

    @Override
    public String getCommandName() {
        return "doStopService";
    }

    @Override
    public String getDescription() {
        return "stop a given service";
    }
}
