/*
 * Prints messages at or above the writer's level to the standard error stream, each with the full
 * level name and, when set, the logger name. The level starts at DEBUG, so TRACE is dropped until
 * setLevel lowers it.
 */
package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;

public class ZELogWriterStdout extends ZELogWriter
{
    public ZELogWriterStdout()
    {
        setLevel(SeverityLevel.DEBUG);
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    @Override
    public boolean isUserVisible()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return "StdoutLogger";
    }

    @Override
    public String getDescription()
    {
        return "Logging in standard output";
    }

    @Override
    public boolean isLogged(SeverityLevel level)
    {
        return level.compareTo(this.getLevel()) >= 0;
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg)
    {
        // Filtered messages also return true, the same result as printed ones.
        if(level.compareTo(this.getLevel()) < 0)
            return true;

        // Example: logger "core", message "hi" at WARNING prints "WARNING core: hi".
        if(!ctxt.getLoggerName().isEmpty())
            msg = ctxt.getLoggerName() + ": " +  msg;

        // A level outside the six named cases prints nothing.
        switch (level)
        {
            case TRACE:
                System.err.println("TRACE " + msg);
                break;

            case DEBUG:
                System.err.println("DEBUG " + msg);
                break;

            case INFORMATION:
                System.err.println("INFORMATION " + msg);
                break;

            case WARNING:
                System.err.println("WARNING " + msg);
                break;

            case ERROR:
                System.err.println("ERROR " + msg);
                break;

            case CRITICAL:
                System.err.println("CRITICAL " + msg);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void flush()
    {
        // Lines are printed to System.err, so that is the stream flushed.
        System.err.flush();
    }

}
