package com.jalretia.lib.operations.notifications.parts;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * One piece of a notice: appends its text for the given severity.
 */
public interface NotificationPart {

    public void appendText(StringBuilder text, SeverityLevel severityLevel);
}
