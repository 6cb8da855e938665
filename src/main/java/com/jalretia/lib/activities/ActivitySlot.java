/*
 * Holder pairing a runnable activity with a LogContext and a name; all three final fields are set
 * once at construction and exposed only through getters.
 */
package com.jalretia.lib.activities;

import com.tordara.jalretia.lib.log.LogContext;

public class ActivitySlot
{
    private final Runnable mActivity;
    private final String   mName;
    private final LogContext mLogContext;

    public LogContext getLogContext()
    {
        return mLogContext;
    }

    public ActivitySlot(
        Runnable activity,
        LogContext logContext,
        String name
    )
    {
        mActivity = activity;
        mLogContext = logContext;
        mName = name;
    }

    public Runnable getActivity()
    {
        return mActivity;
    }

    public String getName()
    {
        return mName;
    }
}
