/*
 * Builds a plain log prefix: a timestamp, the logger name followed by ": " when it is non-empty,
 * and the current thread name in brackets, e.g. "<time> core: [main] ".
 */
package com.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.writers.ZELogInfoExtractor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZESimpleLogInfoExtractor implements ZELogInfoExtractor
{
  @Override
  public String extractInfo(LogContext logContext)
  {
    String threadName = Thread.currentThread().getName();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    String log = df.format(new Date()) + " ";

    if(!logContext.getLoggerName().isEmpty())
    {
      log += logContext.getLoggerName() + ": ";
    }

    if(threadName != null)
    {
      log += "[" + threadName + "] ";
    }

    return log;
  }
}
