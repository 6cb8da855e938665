/*
 * Renders a list of throwables, each formatted by ZEUtils.exceptionToString, under an exceptions
 * heading that may be preceded by extra text. Rendering stops once the shared builder grows past a
 * size cap.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Collections;
import java.util.List;

public class GenericDebugExceptionNotificationPart implements BodyNotificationPart {

    protected final List<Throwable> mExceptions;
    private final String mTextBeforeExceptions;

    private final int TEXT_LIMIT = 128*1024; // be safe

    public GenericDebugExceptionNotificationPart( Throwable exception )
    {
        // Wraps the single throwable in an immutable one-element list.
        this(
            Collections.singletonList(exception)
        );
    }

    public GenericDebugExceptionNotificationPart( List<Throwable> exceptions )
    {
        this(
            exceptions,
            ""
        );
    }

    public GenericDebugExceptionNotificationPart( List<Throwable> exceptions, String textBeforeExceptions )
    {
        mExceptions = exceptions;
        mTextBeforeExceptions = textBeforeExceptions;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {

        // An empty list writes nothing, not even the heading.
        if(this.mExceptions.isEmpty())
            return;

        if( this.mTextBeforeExceptions.isEmpty() )
        {
            text.append("\n-- exceptions --\n");
        }
        else
        {
            text.append("\n")
                .append( this.mTextBeforeExceptions )
                .append("\n-- exceptions --\n");
        }

        for( Throwable exception : mExceptions )
        {
            text.append("- ");
            text.append( ZEUtils.exceptionToString( exception ) );

            // The cap is checked after each entry against the whole builder, earlier parts
            // included, so one entry can push the text past 131072 characters. Once past the cap,
            // rendering stops with no trailing newline and no truncation notice.
            if( text.length() > TEXT_LIMIT ) {
                return;
            }

            text.append( "\n" );
        }


    }

}
