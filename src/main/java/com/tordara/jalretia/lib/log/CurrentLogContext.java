/*
 * Gives each thread a stack of log contexts. The stack object itself acts as a LogContext that
 * always forwards to the innermost context. begin pushes a child whose unset values are read from
 * its parent, and end pops it and copies the new innermost context's values into the log4j MDC. A
 * context ignores changes once frozen, and the frozen root at the bottom of each stack is never
 * popped. Calls must be paired so that each push done by begin is undone by one end.
 */
package com.tordara.jalretia.lib.log;

import com.tordara.jalretia.contracts.IAccount;

import org.apache.log4j.MDC;

import javax.annotation.Nonnull;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, for each thread, a stack of log contexts whose bottom is a frozen, empty root. begin
 * opens a child of the current context (or keeps using the current one while it is not frozen
 * yet), end closes it again.
 */
public class CurrentLogContext {
  /**
   * These are the eight keys copied to and removed from the MDC. Values such as account id,
   * module, logger name or user agent are never put there.
   */
  private static final String[] sMdcKeys = {
      LogContext.ACCOUNT_NAME, LogContext.DEVICE_ID, LogContext.DEVICE_MODEL, LogContext.OPERATION_ID,
      LogContext.OPERATION_NAME, LogContext.REQUEST_ID, LogContext.ORIGINAL_IP, LogContext.PROXY_IP
  };

  /**
   * Each thread gets its own stack on first use. Its root has no parent and is frozen by the
   * constructor, so a setter called before any begin changes nothing.
   */
  private static final ThreadLocal<StackedLogContext> sCurrent =
      ThreadLocal.withInitial(() -> new StackedLogContext(new SimpleLogContext(null)));

  /**
   * Opens a new context on this thread and returns it.
   */
  public static LogContext begin() {
    // The returned context may be the one already on top when that one is not frozen. Then begin,
    // begin, end, end pushes one child, the first end pops it, and the second end finds only the
    // root and does nothing. An inner begin/end pair inside an unfrozen outer context therefore
    // ends the outer one; freeze the outer context first to get a separate child.
    return current().begin().top();
  }

  /**
   * Opens, on this thread, a child of a context that may come from another thread.
   */
  public static LogContext begin(LogContext parent) {
    StackedLogContext current = current();
    // This push happens even if the parent is not frozen. The child reads the parent's values at
    // each lookup, so later changes to the parent show through.
    current.push(parent.createChild());
    return current.top();
  }

  /**
   * The stack of this thread; its LogContext methods act on the innermost context.
   */
  public static StackedLogContext current() {
    return sCurrent.get();
  }

  public static void end() {
    current().end();
  }

  public static class StackedLogContext implements LogContext {
    /**
     * The innermost context is at the head of the deque, where push and peek act. The deque is
     * never empty, because the root is pushed here and end keeps it.
     */
    private final Deque<LogContext> mStack = new ArrayDeque<>();

    StackedLogContext(LogContext root) {
      root.freeze();
      mStack.push(root);
    }

    LogContext top() {
      return mStack.peek();
    }

    void push(LogContext context) {
      mStack.push(context);
    }

    /**
     * Starts a child of the innermost context, unless that one is still open for changes.
     */
    public StackedLogContext begin() {
      // An unfrozen top can still take changes, so it is reused rather than shadowed by a child.
      if (top().isFrozen()) {
        mStack.push(top().createChild());
      }
      return this;
    }

    /**
     * Closes the innermost context; the root is never closed.
     */
    public void end() {
      if (mStack.size() > 1) {
        // The order matters. The closing context's keys are first removed from the MDC, then the
        // parent's non-empty values are written back. If only the child had an account name, the
        // MDC holds no account key afterwards.
        top().cleanZimbraLogContext();
        mStack.pop();
        top().populateZimbraLogContext();
      }
    }

    /**
     * Every LogContext method of the stack works on whatever context is on top at call time, so a
     * caller may keep the stack object across begin and end.
     */
    @Nonnull
    @Override
    public String get(String key) {
      return top().get(key);
    }

    @Nonnull
    @Override
    public String getAccountName() {
      return top().getAccountName();
    }

    @Nonnull
    @Override
    public String getAccountId() {
      return top().getAccountId();
    }

    @Nonnull
    @Override
    public String getDeviceId() {
      return top().getDeviceId();
    }

    @Nonnull
    @Override
    public String getDeviceModel() {
      return top().getDeviceModel();
    }

    @Nonnull
    @Override
    public String getOperationId() {
      return top().getOperationId();
    }

    @Nonnull
    @Override
    public String getOperationName() {
      return top().getOperationName();
    }

    @Nonnull
    @Override
    public String getOperationModuleName() {
      return top().getOperationModuleName();
    }

    @Override
    public String getRequestId() {
      return top().getRequestId();
    }

    @Nonnull
    @Override
    public String getProxyIp() {
      return top().getProxyIp();
    }

    @Nonnull
    @Override
    public String getOriginalIp() {
      return top().getOriginalIp();
    }

    @Nonnull
    @Override
    public String getEASVersion() {
      return top().getEASVersion();
    }

    @Nonnull
    @Override
    public String getUserAddress() {
      return top().getUserAddress();
    }

    @Nonnull
    @Override
    public String getLoggerName() {
      return top().getLoggerName();
    }

    @Nonnull
    @Override
    public SeverityLevel getOperationSeverityLevel() {
      return top().getOperationSeverityLevel();
    }

    @Override
    public boolean hasDedicatedLog() {
      return top().hasDedicatedLog();
    }

    @Override
    public StackedLogContext set(String key, String value) {
      top().set(key, value);
      // Setters return the stack, not the top context, so chained calls keep following the stack.
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setAccountName(String mail) {
      top().setAccountName(mail);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setAccount(IAccount account) {
      top().setAccount(account);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setDeviceId(String deviceId) {
      top().setDeviceId(deviceId);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setDeviceModel(String deviceModel) {
      top().setDeviceModel(deviceModel);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setOperationId(String operationId) {
      top().setOperationId(operationId);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setOperationName(String operationName) {
      top().setOperationName(operationName);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setOperationModuleName(String moduleName) {
      top().setOperationModuleName(moduleName);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setOperationSeverityLevel(SeverityLevel severityLevel) {
      top().setOperationSeverityLevel(severityLevel);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setDedicatedLog(boolean hasDedicated) {
      top().setDedicatedLog(hasDedicated);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setLoggerName(String name) {
      top().setLoggerName(name);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setOriginalIp(String originalIp) {
      top().setOriginalIp(originalIp);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setEASVersion(String easVersion) {
      top().setEASVersion(easVersion);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setRequestId(int id) {
      top().setRequestId(id);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setUserAddress(String userAddress) {
      top().setUserAddress(userAddress);
      return this;
    }

    @Nonnull
    @Override
    public StackedLogContext setProxyIp(String sourceIpAddress) {
      top().setProxyIp(sourceIpAddress);
      return this;
    }

    @Override
    public void freeze() {
      // After this, the next begin pushes a child instead of reusing the top.
      top().freeze();
    }

    @Override
    public boolean isFrozen() {
      return top().isFrozen();
    }

    @Override
    public boolean isRootContext() {
      return top().isRootContext();
    }

    @Nonnull
    @Override
    public LogContext createChild() {
      // The child keeps referring to the current top even after that context is popped from the
      // stack.
      return top().createChild();
    }

    @Nonnull
    @Override
    public LogContext getParent() {
      return top().getParent();
    }

    @Override
    public void populateZimbraLogContext() {
      top().populateZimbraLogContext();
    }

    @Override
    public void cleanZimbraLogContext() {
      top().cleanZimbraLogContext();
    }
  }

  /**
   * Plain context: its own values in a map, the rest read from the parent. Changes made after
   * freeze are ignored.
   */
  static class SimpleLogContext implements LogContext {
    /**
     * The parent is a SimpleLogContext, so lookups walk a chain of this class only.
     */
    private final SimpleLogContext mParent;
    /**
     * Access is locked because a context can be the parent of a child created on another thread
     * through begin(LogContext), and that child reads this map.
     */
    private final Map<String, String> mValues = new HashMap<>();
    private SeverityLevel mOperationSeverityLevel;
    /**
     * Null means never set, and the value is then read from the parent. The root falls back to
     * INFORMATION and to no dedicated log.
     */
    private Boolean mDedicatedLog;
    /**
     * Volatile, so a freeze done on one thread is seen by setters running on another.
     */
    private volatile boolean mFrozen = false;

    SimpleLogContext(SimpleLogContext parent) {
      mParent = parent;
    }

    @Nonnull
    @Override
    public String get(String key) {
      synchronized (mValues) {
        String value = mValues.get(key);
        if (value != null) {
          return value;
        }
      }
      // Values are looked up in this context, then its parent, and so on, with "" at the root. If
      // a parent has account "x" and the child set only a device id, the child's getAccountName
      // gives "x".
      return mParent == null ? "" : mParent.get(key);
    }

    @Nonnull
    @Override
    public String getAccountName() {
      return get(ACCOUNT_NAME);
    }

    @Nonnull
    @Override
    public String getAccountId() {
      return get(ACCOUNT_ID);
    }

    @Nonnull
    @Override
    public String getDeviceId() {
      return get(DEVICE_ID);
    }

    @Nonnull
    @Override
    public String getDeviceModel() {
      return get(DEVICE_MODEL);
    }

    @Nonnull
    @Override
    public String getOperationId() {
      return get(OPERATION_ID);
    }

    @Nonnull
    @Override
    public String getOperationName() {
      return get(OPERATION_NAME);
    }

    @Nonnull
    @Override
    public String getOperationModuleName() {
      return get(OPERATION_MODULE_NAME);
    }

    @Override
    public String getRequestId() {
      return get(REQUEST_ID);
    }

    @Nonnull
    @Override
    public String getProxyIp() {
      return get(PROXY_IP);
    }

    @Nonnull
    @Override
    public String getOriginalIp() {
      return get(ORIGINAL_IP);
    }

    @Nonnull
    @Override
    public String getEASVersion() {
      return get(EAS_VERSION);
    }

    @Nonnull
    @Override
    public String getUserAddress() {
      return get(USER_ADDRESS);
    }

    @Nonnull
    @Override
    public String getLoggerName() {
      return get(LOGGER_NAME);
    }

    @Nonnull
    @Override
    public SeverityLevel getOperationSeverityLevel() {
      if (mOperationSeverityLevel != null) {
        return mOperationSeverityLevel;
      }
      return mParent == null ? SeverityLevel.INFORMATION : mParent.getOperationSeverityLevel();
    }

    @Override
    public boolean hasDedicatedLog() {
      if (mDedicatedLog != null) {
        return mDedicatedLog;
      }
      return mParent != null && mParent.hasDedicatedLog();
    }

    @Override
    public LogContext set(String key, String value) {
      // After freeze the change is dropped silently and the context is still returned for
      // chaining.
      if (!mFrozen) {
        synchronized (mValues) {
          // Null is stored as "", so a child can hide an inherited value. A parent with account
          // "x" and a child that set the account to null make the child's getAccountName return
          // "".
          mValues.put(key, value == null ? "" : value);
        }
      }
      return this;
    }

    @Nonnull
    @Override
    public LogContext setAccountName(String mail) {
      return set(ACCOUNT_NAME, mail);
    }

    @Nonnull
    @Override
    public LogContext setAccount(IAccount account) {
      set(ACCOUNT_ID, account.getId());
      // Both the id and the name are stored; the result of the second set is returned.
      return set(ACCOUNT_NAME, account.getName());
    }

    @Nonnull
    @Override
    public LogContext setDeviceId(String deviceId) {
      return set(DEVICE_ID, deviceId);
    }

    @Nonnull
    @Override
    public LogContext setDeviceModel(String deviceModel) {
      return set(DEVICE_MODEL, deviceModel);
    }

    @Nonnull
    @Override
    public LogContext setOperationId(String operationId) {
      return set(OPERATION_ID, operationId);
    }

    @Nonnull
    @Override
    public LogContext setOperationName(String operationName) {
      return set(OPERATION_NAME, operationName);
    }

    @Nonnull
    @Override
    public LogContext setOperationModuleName(String moduleName) {
      return set(OPERATION_MODULE_NAME, moduleName);
    }

    @Nonnull
    @Override
    public LogContext setOperationSeverityLevel(SeverityLevel severityLevel) {
      if (!mFrozen) {
        mOperationSeverityLevel = severityLevel;
      }
      return this;
    }

    @Nonnull
    @Override
    public LogContext setDedicatedLog(boolean hasDedicated) {
      if (!mFrozen) {
        mDedicatedLog = hasDedicated;
      }
      return this;
    }

    @Nonnull
    @Override
    public LogContext setLoggerName(String name) {
      return set(LOGGER_NAME, name);
    }

    @Nonnull
    @Override
    public LogContext setOriginalIp(String originalIp) {
      return set(ORIGINAL_IP, originalIp);
    }

    @Nonnull
    @Override
    public LogContext setEASVersion(String easVersion) {
      return set(EAS_VERSION, easVersion);
    }

    @Nonnull
    @Override
    public LogContext setRequestId(int id) {
      // The request id is kept as decimal text, so 42 is read back as "42".
      return set(REQUEST_ID, Integer.toString(id));
    }

    @Nonnull
    @Override
    public LogContext setUserAddress(String userAddress) {
      return set(USER_ADDRESS, userAddress);
    }

    @Nonnull
    @Override
    public LogContext setProxyIp(String sourceIpAddress) {
      return set(PROXY_IP, sourceIpAddress);
    }

    @Override
    public void freeze() {
      mFrozen = true;
    }

    @Override
    public boolean isFrozen() {
      return mFrozen;
    }

    @Override
    public boolean isRootContext() {
      return mParent == null;
    }

    @Nonnull
    @Override
    public LogContext createChild() {
      return new SimpleLogContext(this);
    }

    @Nonnull
    @Override
    public LogContext getParent() {
      // The root returns itself, so getParent never yields null.
      return mParent == null ? this : mParent;
    }

    @Override
    public void populateZimbraLogContext() {
      for (String key : sMdcKeys) {
        String value = get(key);
        // Empty values are not written, and keys already in the MDC are left untouched. This is
        // why end clears the MDC before populating it.
        if (!value.isEmpty()) {
          MDC.put(key, value);
        }
      }
    }

    @Override
    public void cleanZimbraLogContext() {
      for (String key : sMdcKeys) {
        MDC.remove(key);
      }
    }
  }
}
