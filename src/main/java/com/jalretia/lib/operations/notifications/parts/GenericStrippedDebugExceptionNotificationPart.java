/*
 * Appends a "-- exceptions --" section with one stripped exception per line, and stops adding once
 * the whole notice grows past a size bound.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.List;

/**
 * The debug exception list without sensitive data: each exception is written through
 * ZEUtils.exceptionToStringStripSensitiveData instead of in full.
 */
public class GenericStrippedDebugExceptionNotificationPart implements BodyNotificationPart {

    private final List<Throwable> mExceptions;

    private final int TEXT_LIMIT = 128*1024; // be safe

    public GenericStrippedDebugExceptionNotificationPart( List<Throwable> exceptions )
    {
        mExceptions = exceptions;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {

        if(this.mExceptions.isEmpty())
            return;

        text.append("\n-- exceptions --\n");

        for( Throwable exception : mExceptions )
        {
            text.append("- ");
            text.append( ZEUtils.exceptionToStringStripSensitiveData( exception ) );

            // The check runs after each append and measures the entire builder, including text
            // from earlier parts. The notice can therefore exceed 128 KiB by up to one exception's
            // text, and the trailing newline is then left off.
            if( text.length() > TEXT_LIMIT ) {
                return;
            }

            text.append( "\n" );
        }
    }

}
