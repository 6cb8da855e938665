/*
 * Writes a Monitor Command line for the operation. Under one exact license-mode value a fixed
 * command is used; otherwise the command is built from a per-module name. Both cases end with
 * monitor, the operation id and a blank line.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZEConfig;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;

import java.util.HashMap;
import java.util.Map;

public class GenericMonitorNotificationPart implements BodyNotificationPart {

    /**
     * Maps each listed module to its command name. POWERSTORE takes its name from the enum; the
     * other modules use fixed strings.
     */
    private static final Map<ModuleName, String> MODULE_CLI_NAMES;
    static {
        MODULE_CLI_NAMES = new HashMap<>();
        MODULE_CLI_NAMES.put(ModuleName.ADMIN, "admin");
        MODULE_CLI_NAMES.put(ModuleName.BACKUP, "backup");
        MODULE_CLI_NAMES.put(ModuleName.TEAM, "chat");
        MODULE_CLI_NAMES.put(ModuleName.MOBILE, "mobile");
        MODULE_CLI_NAMES.put(ModuleName.CORE, "core");
        MODULE_CLI_NAMES.put(ModuleName.POWERSTORE, ModuleName.POWERSTORE.getModuleCommandName());
        MODULE_CLI_NAMES.put(ModuleName.DRIVE, "drive");
        MODULE_CLI_NAMES.put(ModuleName.SPROXYD, "sproxyd");

    }

    private final OperationInfo mOperationInfo;

    public GenericMonitorNotificationPart(OperationInfo operationInfo) {
        this.mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {

        text.append("Monitor Command: ");

        // The setting defaults to jalretia. Only an exact match swaps the per-module command for
        // the fixed one.
        if(ZEConfig.get("license-mode", "jalretia").equals("zxmig")) {
            text.append("zxmig ").append("migration");
        } else {
            // A module absent from the map yields null, which StringBuilder appends as the text
            // null.
            text.append("zxsuite ").append( MODULE_CLI_NAMES.get(mOperationInfo.getModuleName()) );
        }

        // Example: an operation of module BACKUP gets the backup command name, then monitor, its
        // id and two newlines.
        text.append( " monitor " ).append( mOperationInfo.getId().toString()).append( "\n\n" );
    }

}
