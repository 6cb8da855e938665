/*
 * Base for writers that append one formatted line per accepted message to a file at a fixed path.
 * write first checks isLogged, which needs both the enabled flag and a level at or above the
 * writer's own. Each call opens the file in append mode, writes the line as UTF-8 and closes it,
 * so no stream stays open and flush has nothing to do.
 */
package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ZEFileLogWriter extends ZELogWriter
{
    private final String mLogPath;
    /**
     * Starts false, so a new writer drops every message until setEnabled(true) is called.
     */
    private boolean mEnabled = false;

    public ZEFileLogWriter(String logPath)
    {
        mLogPath = logPath;
    }

    public void setEnabled(boolean enabled)
    {
        mEnabled = enabled;
    }

    @Override
    public boolean isUserVisible()
    {
        return false;
    }

    @Override
    public boolean isLogged(SeverityLevel level)
    {
        return (level.compareTo(this.getLevel()) >= 0) && mEnabled;
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg)
    {
        if (!isLogged(level))
            return false;

        // A new instance per call, because SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        String out = df.format(new Date()) + " ";

        // The logger name is put in front of the message, after the level tag and account name,
        // e.g. "<time> WARN acct core: text".
        if(!ctxt.getLoggerName().isEmpty())
            msg = ctxt.getLoggerName() + ": " +  msg;
        String accountName = "";

        if(!ctxt.getAccountName().isEmpty())
            accountName = ctxt.getAccountName() + " ";

        switch (level)
        {
            case TRACE:
                out += "TRACE " + accountName + msg;
                break;

            case DEBUG:
                out += "DEBUG " + accountName + msg;
                break;

            case INFORMATION:
                out += "INFO " + accountName + msg;
                break;

            case WARNING:
                out += "WARN " + accountName + msg;
                break;

            case ERROR:
                out += "ERR " + accountName + msg;
                break;

            case CRITICAL:
            default:
                out += "CRIT " + accountName + msg;
                break;
        }

        out += "\n";

        FileOutputStream outputStream = null;

        try
        {
            File file = new File(mLogPath);
            // Returns false without error when the file already exists; append mode below then
            // adds to its end.
            file.createNewFile();
            outputStream = new FileOutputStream(file, true);
            outputStream.write(out.getBytes("UTF-8"));
        }
        catch(Throwable ex)
        {
            // Failures go to the core logger instead of being thrown to the caller.
            ZELog.core.warn("Can't write on: " + mLogPath);
        }
        finally
        {
            try
            {
                if (outputStream != null)
                    outputStream.close();
            }catch (Throwable ex) {}
        }

        // False is returned on every path, whether or not the line reached the file.
        return false;
    }

    @Override
    public void flush() {

    }

}
