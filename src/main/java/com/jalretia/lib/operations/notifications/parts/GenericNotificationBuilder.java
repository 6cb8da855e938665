/*
 * Collects subject parts and body parts in insertion order. It renders each list by having every
 * part append to one fresh StringBuilder, so each part writes after the text of the parts before
 * it. Subject and body are built separately, and each build call walks its list again, so every
 * call renders the parts anew.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.notifications.NotificationBuilder;

import java.util.LinkedList;

public class GenericNotificationBuilder implements NotificationBuilder
{

    private final LinkedList<SubjectNotificationPart> mSubjectPartList;
    private final LinkedList<BodyNotificationPart> mBodyPartList;
    /**
     * Starts at INFORMATION. The build methods use their argument rather than this field.
     */
    private SeverityLevel mServerityLevel;

    public GenericNotificationBuilder()
    {
        this.mSubjectPartList = new LinkedList<>();
        this.mBodyPartList = new LinkedList<>();
        this.mServerityLevel = SeverityLevel.INFORMATION;
    }

    @Override
    public String buildSubject(SeverityLevel severityLevel)
    {
        StringBuilder builder = new StringBuilder();

        for(SubjectNotificationPart s : mSubjectPartList ) {
            s.appendText( builder, severityLevel );
        }

        return builder.toString();
    }

    @Override
    public String buildBody(SeverityLevel severityLevel)
    {
        StringBuilder builder = new StringBuilder();

        for(BodyNotificationPart b : mBodyPartList ) {
            b.appendText( builder, severityLevel );
        }

        return builder.toString();
    }

    @Override
    public NotificationBuilder append(BodyNotificationPart bodyPart)
    {
        this.mBodyPartList.add( bodyPart );
        // Returning this lets calls be chained, as the factory does.
        return this;
    }

    @Override
    public NotificationBuilder appendSubject(SubjectNotificationPart subjectPart)
    {
        this.mSubjectPartList.add( subjectPart );
        return this;
    }

    @Override
    public SeverityLevel getSeverityLevel()
    {
        return this.mServerityLevel;
    }

    @Override
    public void setSeverityLevel(SeverityLevel severityLevel)
    {
        this.mServerityLevel = severityLevel;
    }

}
