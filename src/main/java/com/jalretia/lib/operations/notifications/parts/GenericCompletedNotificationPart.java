/*
 * Writes the completion block of an operation notification: the operation name, its id, the
 * current server, the formatted start time and the elapsed duration, plus the dedicated log path
 * when the operation has one. The duration is measured when the text is rendered, not when the
 * part is constructed, so it reflects the moment the body is built.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationInfo;
import com.jalretia.utils.DateUtils;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class GenericCompletedNotificationPart implements BodyNotificationPart {

    private final OperationInfo mOperationInfo;
    private final long mStartTime;
    private final long mQueuedTime;
    /**
     * Read only inside appendText, so each render takes a new reading; the constructor always sets
     * it to the actual clock.
     */
    private final Clock mClock;

    public GenericCompletedNotificationPart(long queuedTime, long startTime, OperationInfo operationInfo ) {
        this.mQueuedTime = queuedTime;
        this.mStartTime = startTime;
        this.mOperationInfo = operationInfo;
        this.mClock = ActualClock.sInstance;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {

        // Example: with start time 1000 ms and a clock reading of 61000 at render time, 60000 ms
        // is passed to durationToString.
        long duration = this.mClock.now() - mStartTime;
        text.append("Operation ").append( mOperationInfo.getDescriptiveName() ).append(" Completed.\n\n")
            .append("Operation Id: ").append( mOperationInfo.getId().toString() ).append("\n")
            .append("Operation Host: ").append( ZEConfig.getCurrentServer() ).append("\n")
            .append("Operation Start Time: ").append( DateUtils.createDateFormat().format( mStartTime) ).append( "\n" )
            .append("Operation Duration: ").append( ZEUtils.durationToString( duration ) ).append( "\n" );

        if( mOperationInfo.hasDedicatedLog() )
        {
            text.append("Operation Log path: ").append(ZELogWriterOperation.getLogPath(mOperationInfo)).append("\n");
        }
    }

}
