/*
 * Writes the failure block of an operation notification: a line naming the operation as failed,
 * followed by its id and the current server from ZEConfig, each on its own line. The severity
 * level is not read.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;

public class GenericFailedNotificationPart implements BodyNotificationPart {

    private final OperationInfo mOperationInfo;

    public GenericFailedNotificationPart(OperationInfo operationInfo) {
        this.mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {
        text.append("Operation ").append( mOperationInfo.getDescriptiveName() ).append(" Failed.\n\n")
            .append("Operation Id: ").append( mOperationInfo.getId().toString() ).append("\n")
            .append("Operation Host: ").append( ZEConfig.getCurrentServer() ).append("\n");
    }

}
