/*
 * Builds a prefix of a local-time timestamp, the logger name when set, and the current thread's
 * name in brackets, e.g. "<time> core: [main] ".
 */
package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class ZESimpleLogInfoExtractor implements ZELogInfoExtractor
{
    /**
     * One instance serves all threads; DateTimeFormatter is immutable, so concurrent use needs no
     * locking.
     */
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    @Override
    public String extractInfo(LogContext logContext)
    {
        String threadName = Thread.currentThread().getName();

        // an Instant carries no calendar fields, so a zone is needed to format it
        String log = DATE_FORMATTER.withZone(ZoneId.systemDefault()).format(Instant.now()) + " ";

        if(!logContext.getLoggerName().isEmpty())
        	log = log + logContext.getLoggerName() + ": ";
        
        if(threadName != null)
            log = log + "[" + threadName + "] ";

        return log;
    }
}
