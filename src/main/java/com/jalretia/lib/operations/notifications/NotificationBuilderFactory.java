package com.jalretia.lib.operations.notifications;

import javax.annotation.Nonnull;

/**
 * Each method returns a fresh, non-null builder already filled with the parts for one lifecycle
 * event of an operation.
 */
public interface NotificationBuilderFactory {

    /**
     * Build a NotificationBuilder for "Operation started" notifications.
     *
     * @param queuedTime timestamp for when the operation was queued for execution
     * @param startTime timestamp for when the operation began execution
     * @return NotificationBuilder instance
     */
    @Nonnull
    public NotificationBuilder ntOperationStarted(long queuedTime, long startTime);

    @Nonnull
    public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime);

    @Nonnull
    public NotificationBuilder ntOperationStopped(long queuedTime, long startTime);

    @Nonnull
    public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable exception);
}
