/*
 * Abstract getServices command that fixes the name and description and leaves the schema and
 * execution to subclasses.
 */
package com.jalretia.zxcli.common;

import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxFormatter;

public abstract class GetServices extends ZxCommand {

    public GetServices(ZxCommand parent) {
        super(parent);
    }

    /**
     * Lets a subclass supply its own formatter instead of relying on the parent-only constructor.
     */
    public GetServices(ZxCommand parent, ZxFormatter formatter) {
        super(parent, formatter);
    }


    @Override
    public String getCommandName() {
        return "getServices";
    }

    @Override
    public String getDescription() {
        return "show current status of all services for this module";
    }

}
