/*
 * Writes one account's messages to that account's own file, and is marked visible to users. The
 * account id is read once at construction, and a message is accepted only when its context carries
 * the same id and its level reaches the writer's level. An injected extractor builds the line
 * prefix, and then the level name and message are added and the line is appended to the file.
 */
package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.contracts.IAccount;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.ZELogModule;

import java.io.File;
import java.io.FileOutputStream;

public class ZELogWriterAccount extends ZELogWriter
{
    private final File mFile;
    private final String mAccountId;
    private final IAccount mAccount;
    private final ZELogInfoExtractor mLogInfoExtractor;


    public ZELogWriterAccount(IAccount account, String path, ZELogInfoExtractor logInfoExtractor)
    {
        mAccount = account;
        mLogInfoExtractor = logInfoExtractor;
        // Read once, so later checks compare against the id the account had when this writer was
        // built.
        mAccountId = account.getId();
        mFile = new File(path);
    }

    @Override
    public int getPriority()
    {
        return 10;
    }

    @Override
    public boolean isUserVisible()
    {
        return true;
    }

    @Override
    public String getName()
    {
        return "AccountLogger";
    }

    @Override
    public String getDescription()
    {
        return "Logging account " + mAccount.getName() + " using level " + ZELogModule.getNameForLevel(getLevel()) + ", log file "
                + mFile.getAbsolutePath();
    }

    public File getLogFile()
    {
        return mFile;
    }

    @Override
    public boolean isLogged(SeverityLevel level)
    {
        // Reads the thread's current context, while write checks the context passed to it.
        LogContext ctxt = CurrentZeLogContext.current();
        return (level.compareTo(this.getLevel()) >= 0 && ctxt.getAccountId().equals(mAccountId));
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg)
    {
        // A context with an empty account id is rejected even when mAccountId is also empty.
        if(level.compareTo(this.getLevel()) < 0 || ctxt.getAccountId().isEmpty() || !ctxt.getAccountId().equals(mAccountId))
            return false;

        String log = mLogInfoExtractor.extractInfo(ctxt);

        log += ZELogModule.getNameForLevel(level);

        log += " " + msg + "\n";

        FileOutputStream outputStream = null;

        // Any failure to open or write the file is ignored without a report, and false is returned
        // either way.
        try
        {
            outputStream = new FileOutputStream(mFile, true);
            outputStream.write(log.getBytes("UTF-8"));
        }
        catch (Throwable ex)
        {
        }
        finally
        {
            try
            {
                if (outputStream != null)
                    outputStream.close();
            } catch (Throwable ex)
            {
            }
        }
        return false;
    }

    public String getAccountName()
    {
        return mAccount.getName();
    }

    @Override
    public void flush() {

    }

}
