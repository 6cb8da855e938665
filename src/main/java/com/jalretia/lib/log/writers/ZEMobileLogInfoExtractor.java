/*
 * Builds the prefix placed before a mobile log message: a timestamp, the logger name when set,
 * then a bracketed list of key=value pairs separated by semicolons, and a trailing space. The
 * thread id is always in the list, and each other context field is added only when its value is
 * non-empty.
 */
package com.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.writers.ZELogInfoExtractor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZEMobileLogInfoExtractor implements ZELogInfoExtractor
{

  @Override
  public String extractInfo(LogContext logContext)
  {
    StringBuilder stringBuilder = new StringBuilder();

    // A new formatter per call keeps concurrent logging threads from sharing one SimpleDateFormat,
    // which is not thread-safe.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    stringBuilder.append(df.format(new Date())).append(" ");

    // Each LogContext getter used here must return non-null, since isEmpty is called directly on
    // the result.
    if(!logContext.getLoggerName().isEmpty())
    {
      stringBuilder.append(logContext.getLoggerName() + ": ");
    }
    
    String threadId = Long.toString(Thread.currentThread().getId());

    stringBuilder.append("[").append("tid").append("=").append(threadId).append(";");

    if(!logContext.getAccountName().isEmpty())
    {
      stringBuilder.append("account").append("=").append(logContext.getAccountName()).append(";");
    }

    if(!logContext.getDeviceId().isEmpty())
    {
      stringBuilder.append("id").append("=").append(logContext.getDeviceId()).append(";");
    }

    if(!logContext.getDeviceModel().isEmpty())
    {
      stringBuilder.append("model").append("=").append(logContext.getDeviceModel()).append(";");
    }

    if(!logContext.getProxyIp().isEmpty())
    {
      stringBuilder.append("proxy").append("=").append(logContext.getProxyIp()).append(";");
    }

    if(!logContext.getOriginalIp().isEmpty())
    {
      stringBuilder.append("oip").append("=").append(logContext.getOriginalIp()).append(";");
    }

    if(!logContext.getEASVersion().isEmpty())
    {
      stringBuilder.append("eas").append("=").append(logContext.getEASVersion()).append(";");
    }

    if(!logContext.getRequestId().isEmpty())
    {
      stringBuilder.append("rid").append("=").append(logContext.getRequestId()).append(";");
    }

    // The tid pair always ends in ";", so there is always a trailing separator to drop; e.g. tid
    // 12 and account "user1" give "[tid=12;account=user1] ".
    stringBuilder.deleteCharAt(stringBuilder.length() - 1); //removes the semicolon
    stringBuilder.append("] ");

    return stringBuilder.toString();
  }
}
