/*
 * Each public iterator rebuilds its view from the file on every call. read() parses each line into
 * a LogOperationInfo keyed by operation id, and a later line for the same id replaces the earlier
 * one, so an end line replaces its start. The iterators then split that map by whether an exit
 * code is present. Nothing is cached, so each call also sees lines appended since the last call.
 */
package com.jalretia.modules.core.oplog;

import com.google.inject.Singleton;
import com.jalretia.lib.Optional;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.operations.OperationExitStatus;
import com.jalretia.lib.operations.OperationId;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.LocalConfig;

/**
 * Reads the operation log (local config jalretia_operation_log): one JSON object a line, an
 * operation's "start" ("event": "start", with "operationId", "module" and "name") or its "end"
 * (the same, with "exitCode"). An operation started and never ended was interrupted.
 */
@Singleton
public class OperationLogReader
{
  /**
   * Local config key that names the log file; getLogFile uses the default path below when its
   * value is empty.
   */
  static final String sLOG_PATH_KEY = "jalretia_operation_log";
  static final String sDEFAULT_LOG_PATH = "/opt/zimbra/log/jalretia_operations.log";

  /**
   * The operations that ended, with their exit codes, oldest first.
   */
  public Iterator<LogOperationInfo> createAllOperationIterator()
  {
    List<LogOperationInfo> ended = new ArrayList<>();
    for (LogOperationInfo info : read().values())
    {
      if (info.getExitCode().hasValue())
      {
        ended.add(info);
      }
    }
    return ended.iterator();
  }

  /**
   * The operations that started and never ended.
   */
  public Iterator<LogOperationInfo> createAllUnfinishedOperationIterator()
  {
    List<LogOperationInfo> unfinished = new ArrayList<>();
    for (LogOperationInfo info : read().values())
    {
      if (!info.getExitCode().hasValue())
      {
        unfinished.add(info);
      }
    }
    return unfinished.iterator();
  }

  /**
   * LinkedHashMap keeps ids in the order first seen; put on an existing key replaces the value
   * without moving it, so an operation stays at its start line's position. A missing file gives an
   * empty map silently, and a read failure gives one after a warning.
   */
  private Map<OperationId, LogOperationInfo> read()
  {
    Map<OperationId, LogOperationInfo> operations = new LinkedHashMap<>();
    File log = getLogFile();
    if (!log.isFile())
    {
      return operations;
    }
    List<String> lines;
    try
    {
      lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      ZELog.core.warn("Unable to read the operation log " + log + ": " + e.getMessage());
      return operations;
    }
    for (String line : lines)
    {
      if (line.trim().isEmpty())
      {
        continue;
      }
      try
      {
        JSONObject entry = JSONObject.fromString(line);
        OperationId id = OperationId.fromString(entry.getString("operationId"));
        // Only an "end" event carries an exit code; any other event, or none, leaves it empty.
        // Example: a start and then an end for id X leave one entry for X with the end's code,
        // while a start alone leaves it empty and counts as unfinished.
        Optional<OperationExitStatus> exitCode = "end".equals(entry.optString("event", ""))
          ? Optional.of(OperationExitStatus.valueOf(entry.getString("exitCode")))
          : Optional.<OperationExitStatus>empty();
        operations.put(id, new LogOperationInfo(id, entry.optString("module", ""), entry.optString("name", ""), exitCode));
      }
      catch (Exception e)
      {
        // A line that fails to parse, lacks an id or names an unknown exit code is skipped, so one
        // bad line does not hide the rest.
        ZELog.core.debug("Skipping an invalid operation log line: " + line);
      }
    }
    return operations;
  }

  /**
   * Package-visible so that OperationLogWriter appends to the same file this class reads.
   */
  static File getLogFile()
  {
    String path = LocalConfig.get(sLOG_PATH_KEY);
    return new File(path.isEmpty() ? sDEFAULT_LOG_PATH : path);
  }
}
