package com.tordara.jalretia.lib.log;

import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.UnableToFindLogger;
import com.tordara.jalretia.lib.log.writers.ZELogWriter;
import org.openzal.zal.Account;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message, with the current log context of the thread, to every registered writer,
 * highest priority first. The level helpers all go through write(SeverityLevel, String).
 */
public class ZELogModule {
  private static final String[] sLevelNames = {"trace", "debug", "info", "warn", "err", "crit"};

  private final List<ZELogWriter> mLogWriters = new CopyOnWriteArrayList<>();

  public void trace(String msg) {
    write(SeverityLevel.TRACE, msg);
  }

  public void debug(String msg) {
    write(SeverityLevel.DEBUG, msg);
  }

  public void info(String msg) {
    write(SeverityLevel.INFORMATION, msg);
  }

  public void warn(String msg) {
    write(SeverityLevel.WARNING, msg);
  }

  public void err(String msg) {
    write(SeverityLevel.ERROR, msg);
  }

  public void crit(String msg) {
    write(SeverityLevel.CRITICAL, msg);
  }

  /**
   * The logger's name goes in front of the message.
   */
  public void debug(ZELogger logger, String msg) {
    write(SeverityLevel.DEBUG, named(logger, msg));
  }

  public void info(ZELogger logger, String msg) {
    write(SeverityLevel.INFORMATION, named(logger, msg));
  }

  public void warn(ZELogger logger, String msg) {
    write(SeverityLevel.WARNING, named(logger, msg));
  }

  public void err(ZELogger logger, String msg) {
    write(SeverityLevel.ERROR, named(logger, msg));
  }

  public void crit(ZELogger logger, String msg) {
    write(SeverityLevel.CRITICAL, named(logger, msg));
  }

  /**
   * The account's name goes in front of the message (and the logger's name before it).
   */
  public void err(Account account, String msg) {
    write(SeverityLevel.ERROR, account.getName() + ": " + msg);
  }

  public void info(ZELogger logger, Account account, String msg) {
    write(SeverityLevel.INFORMATION, named(logger, account.getName() + ": " + msg));
  }

  public void err(ZELogger logger, Account account, String msg) {
    write(SeverityLevel.ERROR, named(logger, account.getName() + ": " + msg));
  }

  /**
   * Logs the error's message and stack trace at the error's own severity.
   */
  public void write(ZxError ex) {
    StringWriter stackTrace = new StringWriter();
    ex.printStackTrace(new PrintWriter(stackTrace));
    write(ex.getSeverity(), ex.getMessage() + "\n" + stackTrace);
  }

  public void write(SeverityLevel level, String msg) {
    LogContext context = CurrentLogContext.current();
    for (ZELogWriter logWriter : mLogWriters) {
      logWriter.write(level, context, msg);
    }
  }

  /**
   * True when at least one writer takes messages of this level.
   */
  public boolean isLogged(SeverityLevel level) {
    for (ZELogWriter logWriter : mLogWriters) {
      if (logWriter.isLogged(level)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void addLogWriter(ZELogWriter logWriter) {
    List<ZELogWriter> logWriters = new ArrayList<>(mLogWriters);
    logWriters.add(logWriter);
    logWriters.sort(Comparator.comparingInt(ZELogWriter::getPriority).reversed());
    mLogWriters.add(logWriters.indexOf(logWriter), logWriter);
  }

  /**
   * Removes the writer with the given id; with onlyUserVisible, only a user-visible one.
   */
  public synchronized boolean removeLogWriter(int id, boolean onlyUserVisible) {
    for (ZELogWriter logWriter : mLogWriters) {
      if (logWriter.getId() == id && (!onlyUserVisible || logWriter.isUserVisible())) {
        return mLogWriters.remove(logWriter);
      }
    }
    return false;
  }

  public synchronized boolean removeLogWriter(ZELogWriter logWriter) {
    return mLogWriters.remove(logWriter);
  }

  public ZELogWriter getLogWriter(int id, boolean onlyUserVisible) throws UnableToFindLogger {
    for (ZELogWriter logWriter : mLogWriters) {
      if (logWriter.getId() == id && (!onlyUserVisible || logWriter.isUserVisible())) {
        return logWriter;
      }
    }
    throw new UnableToFindLogger(id);
  }

  /**
   * Removes every writer (every user-visible one with onlyUserVisible); true if any was removed.
   */
  public synchronized boolean removeAllLogWriters(boolean onlyUserVisible) {
    return mLogWriters.removeIf(logWriter -> !onlyUserVisible || logWriter.isUserVisible());
  }

  public List<ZELogWriter> listLogWriter(boolean onlyUserVisible) {
    List<ZELogWriter> logWriters = new ArrayList<>();
    for (ZELogWriter logWriter : mLogWriters) {
      if (!onlyUserVisible || logWriter.isUserVisible()) {
        logWriters.add(logWriter);
      }
    }
    return logWriters;
  }

  public void flush() {
    for (ZELogWriter logWriter : mLogWriters) {
      logWriter.flush();
    }
  }

  /**
   * The level for one of the names trace, debug, info, warn, err, crit; null for any other.
   */
  public static SeverityLevel getLevelForName(String value) {
    for (int i = 0; i < sLevelNames.length; i++) {
      if (sLevelNames[i].equals(value)) {
        return SeverityLevel.values()[i];
      }
    }
    return null;
  }

  public static String getNameForLevel(SeverityLevel value) {
    return sLevelNames[value.ordinal()];
  }

  private static String named(ZELogger logger, String msg) {
    return logger.getLoggerName() + ": " + msg;
  }
}
