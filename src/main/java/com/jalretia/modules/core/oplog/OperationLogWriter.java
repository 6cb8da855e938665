/*
 * Plugs into the logging writers as a ZELogWriter. isLogged() and write() both look for the
 * operationEvent key in the log context, and only messages that carry one become a JSON line in
 * the file OperationLogReader reads. The line holds the event and the operation's id, module and
 * name, plus exitCode when the context has one; the message text is not written. write() returns
 * false on every path.
 */
package com.jalretia.modules.core.oplog;

import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.CurrentLogContext;
import com.tordara.jalretia.lib.log.LogContext;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.writers.ZELogWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Writes the operation log that OperationLogReader reads: a line for each start and end of an
 * operation that is logged in the operation's context with an event (the context keys below).
 * Every other message is left to the other writers.
 */
public class OperationLogWriter extends ZELogWriter
{
  /**
   * Context keys the caller sets around the log call: the event (the reader treats "end" as an
   * ending) and, with an end, the exit code.
   */
  public static final String sEVENT = "operationEvent";
  public static final String sEXIT_CODE = "exitCode";

  @Override
  public int getPriority()
  {
    return 100;
  }

  @Override
  public boolean isUserVisible()
  {
    return false;
  }

  @Override
  public String getName()
  {
    return "OperationLog";
  }

  @Override
  public String getDescription()
  {
    return "The start and end of each operation, with how it ended";
  }

  @Override
  public boolean isLogged(SeverityLevel level)
  {
    // Decides from the current log context alone, whatever the level.
    return !CurrentLogContext.current().get(sEVENT).isEmpty();
  }

  @Override
  public boolean write(SeverityLevel level, LogContext ctxt, String msg)
  {
    String event = ctxt.get(sEVENT);
    if (event.isEmpty())
    {
      return false;
    }
    JSONObject entry = new JSONObject()
      .put("event", event)
      .put("operationId", ctxt.getOperationId())
      .put("module", ctxt.getOperationModuleName())
      .put("name", ctxt.getOperationName());
    if (!ctxt.get(sEXIT_CODE).isEmpty())
    {
      entry.put("exitCode", ctxt.get(sEXIT_CODE));
    }
    // A class-wide lock, so lines from different threads of this process are appended whole and
    // never interleaved; CREATE makes the first write create the file.
    synchronized (OperationLogWriter.class)
    {
      try
      {
        Files.writeString(OperationLogReader.getLogFile().toPath(), entry + "\n", StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      }
      catch (IOException e)
      {
        // A failure is only printed to stderr: that event is lost and the caller is not told.
        System.err.println("Unable to write the operation log: " + e.getMessage());
      }
    }
    return false;
  }

  @Override
  public void flush()
  {
  }
}
