/*
 * Writes the body section announcing that an operation stopped, as three lines built from the held
 * operation info and the current server; the severity passed to appendText is not used.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;

/**
 * Body part for a stopped operation: name, id and host. The factory adds the last progress.
 */
public class GenericStoppedNotificationPart implements BodyNotificationPart {

    private final OperationInfo mOperationInfo;

    public GenericStoppedNotificationPart(OperationInfo operationInfo) {
        this.mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {
        // The double newline leaves a blank line before the id line, and the host is read from
        // ZEConfig when the text is appended.
        text.append("Operation ").append( mOperationInfo.getDescriptiveName() ).append(" Stopped.\n\n")
            .append("Operation Id: ").append( mOperationInfo.getId().toString() ).append("\n")
            .append("Operation Host: ").append( ZEConfig.getCurrentServer() ).append("\n");
    }

}
