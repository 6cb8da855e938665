/*
 * Builds a fresh GenericNotificationBuilder for each lifecycle event of the wrapped operation.
 * Each subject is the shared subject part followed by an anonymous part that adds a fixed verb
 * suffix. Each body is a chain of generic parts: the header first, an event-specific block next,
 * and the operation info and parameter dump toward the end. Parts are only stored here; they read
 * the operation, the clock and the feedback when the builder renders them, so the rendered text
 * reflects the state at that moment.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.Operation;
import com.jalretia.lib.operations.notifications.NotificationBuilder;
import com.jalretia.lib.operations.notifications.NotificationBuilderFactory;
import com.jalretia.utils.TextUtils;

import javax.annotation.Nonnull;

public class GenericNotificationBuilderFactory implements NotificationBuilderFactory {

    protected final Operation mOperation;

    /**
     * Template filled with the latest feedback map in the stopped and exception bodies.
     */
    protected final String mFeedbackTemplate;

    public GenericNotificationBuilderFactory( Operation operation, String feedbackTemplate ) {
        this.mOperation = operation;
        this.mFeedbackTemplate = feedbackTemplate;
    }

    @Override
    @Nonnull
    public NotificationBuilder ntOperationStarted(long queuedTime, long startTime) {

        // A new builder per call, so notifications never share part lists.
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();

        // The subject is whatever the shared subject part writes, followed directly by "
        // started.".
        notificationBuilder
            .appendSubject( new GenericSubjectNotificationPart( this.mOperation.getOperationInfo() ) )
            .appendSubject( new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder text, SeverityLevel severityLevel) {

                    text.append( " started." );
                }
            });

        // Only the started body includes the monitor command. It is placed after the started
        // block, so it follows the id and host lines.
        notificationBuilder
            .append( new GenericHeaderNotificationPart( mOperation.getOperationInfo() ))
            .append( new GenericStartedNotificationPart( mOperation.getOperationInfo() ))
            .append( new GenericMonitorNotificationPart( mOperation.getOperationInfo() ) )
            .append( new GenericOperationInfoNotificationPart( mOperation.getOperationInfo() ))
            .append( new GenericDebugNotificationPart( mOperation ))
        ;

        return notificationBuilder;
    }

    @Override
    @Nonnull
    public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
    {

        // The completed block is the only part here that receives the timestamps; it derives the
        // duration from them when rendered.
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();

        // The subject ends with " completed." after the shared subject text.
        notificationBuilder.appendSubject( new GenericSubjectNotificationPart( this.mOperation.getOperationInfo() ) )
                           .appendSubject( new SubjectNotificationPart() {
                               @Override
                               public void appendText(StringBuilder text, SeverityLevel severityLevel)
                               {

                                   text.append( " completed." );
                               }
                           });


        notificationBuilder.append( new GenericHeaderNotificationPart( mOperation.getOperationInfo() ))
                           .append( new GenericCompletedNotificationPart( queuedTime, startTime, mOperation.getOperationInfo()) )
                           .append( new GenericOperationInfoNotificationPart( mOperation.getOperationInfo() ))
                           .append( new GenericDebugNotificationPart( mOperation )) ;

        return notificationBuilder;
    }

    @Override
    @Nonnull
    public NotificationBuilder ntOperationStopped(long queuedTime, long startTime)
    {

        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();

        notificationBuilder
            .appendSubject( new GenericSubjectNotificationPart( this.mOperation.getOperationInfo() ) )
            .appendSubject( new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder text, SeverityLevel severityLevel)
                {
                    text.append( " stopped." );
                }
            } );

        // The stopped body mirrors the completed one, with a stopped block instead and no timing;
        // a feedback section follows below.
        notificationBuilder
            .append( new GenericHeaderNotificationPart( mOperation.getOperationInfo() ))
            .append( new GenericStoppedNotificationPart( mOperation.getOperationInfo() ))
            .append( new GenericOperationInfoNotificationPart( mOperation.getOperationInfo() ))
            .append( new GenericDebugNotificationPart( mOperation )) ;

        // An anonymous part, so the feedback is fetched when the body is built, not when this
        // method runs. It writes nothing unless the operation info reports feedback support.
        // Otherwise it formats the latest feedback with mFeedbackTemplate over a cloned map,
        // passing null as the third argument.
        notificationBuilder.append(
            new BodyNotificationPart() {
                @Override
                public void appendText(StringBuilder text, SeverityLevel severityLevel)
                {
                    if (mOperation.getOperationInfo().supportFeedback()) {
                        text.append("Last progress info:\n")
                            .append(TextUtils.formatText(mFeedbackTemplate, ZEUtils.cloneMap(mOperation.getFeedbackProvider().getFeedback()), null));
                    }
                }
            });


        return notificationBuilder;
    }

    @Override
    @Nonnull
    public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable exception)
    {

        // The exception subject ends with " failed.", matching the failed block in the body.
        GenericNotificationBuilder notificationBuilder = new GenericNotificationBuilder();

        notificationBuilder.appendSubject( new GenericSubjectNotificationPart( this.mOperation.getOperationInfo() ))
            .appendSubject( new SubjectNotificationPart() {
                @Override
                public void appendText(StringBuilder text, SeverityLevel severityLevel) {

                    text.append( " failed." );

                }
            });

        // The failure body uses the message-only exception part, not the debug variant, placed
        // between the operation info and the parameter dump.
        notificationBuilder.append( new GenericHeaderNotificationPart( mOperation.getOperationInfo() ) )
                            .append( new GenericFailedNotificationPart( mOperation.getOperationInfo() ) )
                            .append( new GenericOperationInfoNotificationPart( mOperation.getOperationInfo() ) )
                            .append( new GenericExceptionNotificationPart( exception ) )
                            .append( new GenericDebugNotificationPart( mOperation ));

        // The same deferred feedback section as in the stopped notification, appended last so it
        // follows the exception list.
        notificationBuilder.append(
            new BodyNotificationPart() {
                @Override
                public void appendText(StringBuilder text, SeverityLevel severityLevel)
                {
                    if (mOperation.getOperationInfo().supportFeedback()) {
                        text.append("Last progress info:\n")
                            .append(TextUtils.formatText(mFeedbackTemplate, ZEUtils.cloneMap(mOperation.getFeedbackProvider().getFeedback()), null));
                    }
                }
            });

        return notificationBuilder;
    }
}
