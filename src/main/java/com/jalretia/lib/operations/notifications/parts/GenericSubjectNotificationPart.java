/*
 * Writes the start of a notice subject from the operation info: the module's commercial name, "
 * Notification, " and the operation's descriptive name.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.OperationInfo;

/**
 * Subject start, "<module> Notification, <operation>"; the factory appends the event.
 */
public class GenericSubjectNotificationPart implements SubjectNotificationPart {

    private final OperationInfo mOperationInfo;

    public GenericSubjectNotificationPart(OperationInfo operationInfo) {
        mOperationInfo = operationInfo;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {
        // The severity is ignored; for example, module X and operation Y give "X Notification, Y".
        text.append(mOperationInfo.getModuleName().getCommercialName()).append(" Notification, ").append(mOperationInfo.getDescriptiveName());
    }

}
