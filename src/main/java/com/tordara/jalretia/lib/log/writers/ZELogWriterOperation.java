/*
 * Writes messages from operations that have a dedicated log, one file per operation, with the path
 * built from the operation name and id under a fixed directory. A message passes when its level
 * reaches either the writer's level or the operation's own severity level, and only when the
 * context has a dedicated log. This lets an operation record more detail than the global setting.
 * As a Guice singleton, one instance serves every operation, and the target file is chosen from
 * the context of each message.
 */
package com.tordara.jalretia.lib.log.writers;

import com.google.inject.Singleton;
import com.jalretia.lib.operations.OperationInfo;
import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.LoggedOperation;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

@Singleton
public class ZELogWriterOperation extends ZELogWriter {

    private static final String LOG_PATH = "/opt/zimbra/log";

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public boolean isUserVisible() {
        return false;
    }

    @Override
    public String getName() {
        return "OperationLogger";
    }

    @Override
    public String getDescription() {
        return "Logging operation in a dedicated log file";
    }

    /**
     * By default operation log files end in /opt/zimbra/log/op_<operation>_<operationid>.log
     */
    public static String getLogPath(String operationName, String operationId) {
        // Example: name "sync" and id "42" give LOG_PATH + "/op_sync_42.log"; neither part is
        // escaped.
        return LOG_PATH + "/op_" + operationName + "_" + operationId + ".log";
    }

    /**
     * Every overload ends in the two-string builder, so a context, a LoggedOperation and an
     * OperationInfo with the same name and id name the same file.
     */
    public static String getLogPath(LogContext ctxt) {
        return getLogPath(ctxt.getOperationName(), ctxt.getOperationId());
    }

    public static String getLogPath(LoggedOperation operation) {
        return getLogPath(operation.getName(), operation.getUUId().toString());
    }

    public static String getLogPath(OperationInfo operationInfo) {
        return getLogPath(operationInfo.getName(), operationInfo.getId().toString());
    }

    @Override
    public boolean isLogged(SeverityLevel level) {
        LogContext ctxt = CurrentZeLogContext.current();
        // Example: with the writer at WARNING and the operation at DEBUG, a DEBUG message passes
        // but a TRACE message is still dropped.
        return (level.compareTo(this.getLevel()) >= 0 || level.compareTo(ctxt.getOperationSeverityLevel()) >= 0)
            && ctxt.hasDedicatedLog();
    }

    @Override
    public boolean write(SeverityLevel level, LogContext ctxt, String msg) {
        // The filter reads ctxt, the same context the file path below comes
        // from.
        if(!((level.compareTo(this.getLevel()) >= 0 || level.compareTo(ctxt.getOperationSeverityLevel()) >= 0) && ctxt.hasDedicatedLog())) {
            return false;
        }

        // A local instance, because SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

        String out = "";
        // Unlike the other file writers, the logger name comes first, before the timestamp: "core:
        // <time> acct INFO text".
        if(!ctxt.getLoggerName().isEmpty()) {
            out += ctxt.getLoggerName() + ": ";
        }

        out += df.format(new Date()) + " ";

        if(!ctxt.getAccountName().isEmpty())
            out += ctxt.getAccountName() + " ";

        switch (level)
        {
            case TRACE:
                out += "TRACE " + msg;
                break;

            case DEBUG:
                out += "DEBUG " + msg;
                break;

            case INFORMATION:
                out += "INFO " + msg;
                break;

            case WARNING:
                out += "WARN " + msg;
                break;

            case ERROR:
                out += "ERR " + msg;
                break;

            case CRITICAL:
            default:
                out += "CRIT " + msg;
                break;
        }

        out += "\n";

        FileOutputStream outputStream = null;

        try
        {
            String logName = getLogPath(ctxt);
            File file = new File(logName);
            // Append mode creates the file if it is absent; any failure is ignored, and false is
            // returned regardless.
            outputStream = new FileOutputStream(file, true);
            outputStream.write(out.getBytes("UTF-8"));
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

    @Override
    public void flush() {

    }
}
