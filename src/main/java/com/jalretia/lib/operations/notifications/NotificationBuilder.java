/*
 * Contract for building a notification from ordered subject and body parts. The append calls
 * return the builder so calls can be chained, and buildSubject and buildBody render the collected
 * parts as text for the severity level passed in. A separate severity level can be stored and read
 * back.
 */
package com.jalretia.lib.operations.notifications;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.notifications.parts.BodyNotificationPart;
import com.jalretia.lib.operations.notifications.parts.SubjectNotificationPart;

public interface NotificationBuilder {

    public String buildSubject(SeverityLevel severityLevel);

    public String buildBody(SeverityLevel severityLevel);

    public NotificationBuilder append(BodyNotificationPart bodyPart);

    public NotificationBuilder appendSubject(SubjectNotificationPart subjectPart);

    public SeverityLevel getSeverityLevel();

    public void setSeverityLevel( SeverityLevel severityLevel );
}
