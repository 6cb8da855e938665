/*
 * Lists the getMessage text of each throwable under an exceptions heading that may be preceded by
 * extra text. Once the shared builder grows past a size cap, the remaining entries are replaced by
 * a truncation notice.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.Collections;
import java.util.List;

public class GenericExceptionNotificationPart implements BodyNotificationPart {

    protected final List<Throwable> mExceptions;
    private final String mTextBeforeExceptions;

    private final int TEXT_LIMIT = 128*1024; // be safe

    public GenericExceptionNotificationPart( Throwable exception ) {
        this(
            Collections.singletonList(exception)
        );
    }

    public GenericExceptionNotificationPart( List<Throwable> exceptions )
    {
        this(
            exceptions,
            ""
        );
    }

    public GenericExceptionNotificationPart( List<Throwable> exceptions, String textBeforeExceptions )
    {
        mExceptions = exceptions;
        mTextBeforeExceptions = textBeforeExceptions;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel) {

        // An empty list writes nothing, the heading included.
        if(this.mExceptions.isEmpty())
            return;

        if( this.mTextBeforeExceptions.isEmpty() )
        {
            text.append("\n-- exceptions --\n");
        }
        else
        {
            text.append("\n")
                .append( this.mTextBeforeExceptions)
                .append("\n-- exceptions --\n");
        }

        for( Throwable exception : mExceptions )
        {
            text.append("- ");
            // A null message is appended as the text null, as StringBuilder does for null strings.
            text.append(exception.getMessage());

            // Length is checked after each entry across the whole builder, so one entry may carry
            // it past 131072 characters. When that happens, the notice is added in place of the
            // remaining entries and rendering stops.
            if( text.length() > TEXT_LIMIT ) {
                text.append("\n\n -- Exception list has been truncated - See logs for other details -- \n");
                return;
            }

            text.append( "\n" );
        }


    }

}
