/*
 * Builds the line prefix for mobile-device entries: a timestamp, the logger name if it is set,
 * then a bracketed list of key=value fields from the context. The thread id is always included,
 * and each other field only when its context value is non-empty.
 */
package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZEMobileLogInfoExtractor implements ZELogInfoExtractor
{
    @Override
    public String extractInfo(LogContext logContext) {

        StringBuilder sb = new StringBuilder();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        sb.append(df.format(new Date())).append(" ");

        if(!logContext.getLoggerName().isEmpty())
            sb.append(logContext.getLoggerName() + ": ");

        // tid is added unconditionally, so the bracket always holds at least one ';' for the trim
        // below to remove.
        String threadId = Long.toString(Thread.currentThread().getId());

        sb.append("[").append("tid=").append(threadId).append(";");

        if (!logContext.getAccountName().isEmpty())
            sb.append("account").append("=").append(logContext.getAccountName()).append(";");

        if (!logContext.getDeviceId().isEmpty())
            sb.append("id").append("=").append(logContext.getDeviceId()).append(";");

        if (!logContext.getDeviceModel().isEmpty())
            sb.append("model").append("=").append(logContext.getDeviceModel()).append(";");

        if (!logContext.getProxyIp().isEmpty())
            sb.append("proxy").append("=").append(logContext.getProxyIp()).append(";");

        if (!logContext.getOriginalIp().isEmpty())
            sb.append("oip").append("=").append(logContext.getOriginalIp()).append(";");

        if (!logContext.getEASVersion().isEmpty())
            sb.append("eas").append("=").append(logContext.getEASVersion()).append(";");

        if (!logContext.getRequestId().isEmpty())
            sb.append("rid").append("=").append(logContext.getRequestId()).append(";");

        // drop the trailing ';' separator
        sb.deleteCharAt(sb.length() - 1);

        // Example: with only account "acct" and request id "7" set, the bracket reads
        // "[tid=12;account=acct;rid=7] " and the message follows the space.
        sb.append("] ");

        return sb.toString();
    }
}
