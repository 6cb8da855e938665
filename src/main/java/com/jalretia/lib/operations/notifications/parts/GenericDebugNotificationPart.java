/*
 * Dumps the operation's exported parameters into the body. A debug marker line follows when the
 * given level is DEBUG or comes before it in SeverityLevel's ordering.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.operations.Operation;
import com.jalretia.utils.TextUtils;

public class GenericDebugNotificationPart implements BodyNotificationPart
{

    private final Operation mOperation;

    public GenericDebugNotificationPart(Operation operation) {
        mOperation = operation;
    }

    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel)
    {

        text.append("Operation parameters:\n").append( TextUtils.dumpMap( ZEUtils.cloneMap( mOperation.exportParameters() ) ) );

        // For an enum, compareTo follows the declaration order of its constants.
        if( severityLevel.compareTo( SeverityLevel.DEBUG ) <= 0 )
        {

            text.append("- debug info -\n");

        }
    }
}
