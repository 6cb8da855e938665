package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A destination for log lines. Each writer gets a unique id when it is created, by which it can
 * be found and removed again; its level starts at INFORMATION.
 */
public abstract class ZELogWriter
{
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final int mId = sNextId.getAndIncrement();
    private volatile SeverityLevel mLevel = SeverityLevel.INFORMATION;

    public int getId()
    {
        return mId;
    }

    public SeverityLevel getLevel()
    {
        return mLevel;
    }

    public void setLevel(SeverityLevel level)
    {
        mLevel = level;
    }

    /**
     * Writers with a higher priority receive each message first.
     */
    public abstract int getPriority();

    /**
     * User-visible writers are the ones a user adds and lists, such as account loggers.
     */
    public abstract boolean isUserVisible();

    public abstract String getName();

    public abstract String getDescription();

    public abstract boolean isLogged(SeverityLevel level);

    public abstract boolean write(SeverityLevel level, LogContext ctxt, String msg);

    public abstract void flush();
}
