/*
 * Forwards each logging and writer-management call it overrides to a private ZELogModule it
 * creates. Because the class is itself a ZELogModule, it can be used wherever one is expected. Two
 * shortcuts start a new current log context and fill it either from a container's entries or from
 * an account.
 */
package com.tordara.jalretia.lib.log;

import com.tordara.jalretia.contracts.IAccount;
import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.UnableToFindLogger;
import com.tordara.jalretia.lib.container.contracts.IContainer;
import com.tordara.jalretia.lib.log.writers.ZELogWriter;

import java.util.List;

public class ZELogModuleWrapper extends ZELogModule {
  /**
   * The instance that actually receives messages and holds writers. The overridden methods never
   * use state inherited through the superclass part of this object.
   */
  private final ZELogModule mZELogModule = new ZELogModule();

  /**
   * Each entry of info is copied into the new context. The result is typed as LogContext, so
   * setInfo cannot be called on it again without a cast.
   */
  public LogContext initOperationLogContext(IContainer info) {
    return CurrentZeLogContext.begin()
        .setInfo(info);
  }

  /**
   * What setAccount records about the account is decided by the LogContext implementation.
   */
  public LogContext initLogContext(IAccount account) {
    return CurrentZeLogContext.begin()
        .setAccount(account);
  }

  @Override
  public void debug(String msg) {
    mZELogModule.debug(msg);
  }

  @Override
  public void info(String msg) {
    mZELogModule.info(msg);
  }

  @Override
  public void warn(String msg) {
    mZELogModule.warn(msg);
  }

  @Override
  public void err(String msg) {
    mZELogModule.err(msg);
  }

  @Override
  public void crit(String msg) {
    mZELogModule.crit(msg);
  }

  @Override
  public void write(ZxError ex) {
    mZELogModule.write(ex);
  }

  @Override
  public void write(SeverityLevel level, String msg) {
    mZELogModule.write(level, msg);
  }

  @Override
  public boolean isLogged(SeverityLevel level) {
    return mZELogModule.isLogged(level);
  }

  @Override
  public void addLogWriter(ZELogWriter logWriter) {
    mZELogModule.addLogWriter(logWriter);
  }

  @Override
  public boolean removeLogWriter(int id, boolean onlyUserVisible) {
    return mZELogModule.removeLogWriter(id, onlyUserVisible);
  }

  @Override
  public boolean removeLogWriter(ZELogWriter logWriter) {
    return mZELogModule.removeLogWriter(logWriter);
  }

  @Override
  public ZELogWriter getLogWriter(int id, boolean onlyUserVisible) throws UnableToFindLogger {
    return mZELogModule.getLogWriter(id, onlyUserVisible);
  }

  @Override
  public boolean removeAllLogWriters(boolean onlyUserVisible) {
    return mZELogModule.removeAllLogWriters(onlyUserVisible);
  }

  @Override
  public List<ZELogWriter> listLogWriter(boolean onlyUserVisible) {
    return mZELogModule.listLogWriter(onlyUserVisible);
  }

  @Override
  public void flush() {
    mZELogModule.flush();
  }

  /**
   * Re-exposes the superclass's static helpers, so callers holding the wrapper type can convert
   * between level names and SeverityLevel values.
   */
  public static SeverityLevel getLevelForName(String value) {
    return ZELogModule.getLevelForName(value);
  }

  public static String getNameForLevel(SeverityLevel value) {
    return ZELogModule.getNameForLevel(value);
  }
}
