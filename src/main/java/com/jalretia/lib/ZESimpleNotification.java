/*
 * Immutable Notification value holding a group, subject, text, severity, an operation id and extra
 * recipient addresses. Each constructor ends in the set-based one, which replaces a null opId with
 * an empty string and copies the address set. additionalNotificationEmails returns another copy,
 * so neither the caller nor the object can change the other's set.
 */
package com.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.notification.NotificationGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ZESimpleNotification implements Notification
{
    private final String mSubject;
    private final String mText;
    private final SeverityLevel mLevel;
    private final String mOpId;
    private final NotificationGroup mGroup;
    private final Set<String> mAdditionalemails;

    @Deprecated
    public ZESimpleNotification(
        @Nonnull final NotificationGroup group,
        @Nonnull final String subject,
        @Nonnull final String text,
        @Nonnull final SeverityLevel level,
        @Nullable final String opId,
        @Nullable final String[] additionalemails
    )
    {
        // A null array becomes an empty set, and duplicate addresses collapse into one entry in
        // the HashSet.
        this(group,subject,text,level,opId,new HashSet<>(Arrays.asList(additionalemails != null ? additionalemails : new String[]{})));
    }

    public ZESimpleNotification(
            @Nonnull final NotificationGroup group,
            @Nonnull final String subject,
            @Nonnull final String text,
            @Nonnull final SeverityLevel level,
            @Nullable final String opId,
            @Nonnull final Set<String> additionalemails
    )
    {
        mGroup      = group;
        mSubject    = subject;
        mText       = text;
        mLevel      = level;
        mOpId       = opId != null ? opId : "";
        mAdditionalemails = new HashSet<>(additionalemails);
    }

    public ZESimpleNotification(NotificationGroup group, ZxError ex)
    {
        // The subject is the error message, the text adds the stack trace, and the severity comes
        // from the error itself.
        this(
            group,
            ex.getMessage(),
            "Exception occured:\n" +
            "stack trace:\n" +
            ZEUtils.exceptionToString(ex),
            ex.getSeverity(),
            null,
            new String[]{}
        );
    }

    @Override
    public String notificationOpId()
    {
        return mOpId;
    }

    @Override
    public String notificationText()
    {
        return mText;
    }

    @Override
    public String notificationSubject()
    {
        return mSubject;
    }

    @Override
    public NotificationGroup notificationGroup()
    {
        return mGroup;
    }

    @Override
    public SeverityLevel notificationLevel()
    {
        return mLevel;
    }

    @Override
    @Nonnull
    public Set<String> additionalNotificationEmails()
    {
        return new HashSet<>(mAdditionalemails);
    }
}
