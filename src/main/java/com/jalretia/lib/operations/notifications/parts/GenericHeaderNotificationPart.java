/*
 * Opens a notification body with one sentence giving the module's commercial name and the
 * operation's descriptive name, followed by a blank line. The severity level has no effect on the
 * output.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;

public class GenericHeaderNotificationPart implements BodyNotificationPart {

    private final OperationInfo mOperationInfo;

    public GenericHeaderNotificationPart(OperationInfo operationInfo) {
        mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {
        text.append("This is an automated notification from ").append(mOperationInfo.getModuleName().getCommercialName()).append(" about ").append(mOperationInfo.getDescriptiveName()).append(".\n\n");
    }

}
