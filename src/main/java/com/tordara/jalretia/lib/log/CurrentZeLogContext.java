/*
 * Wraps the LogContext returned by CurrentLogContext.begin, so callers get a ZeLogContext that can
 * also load many entries from a container at once. All state lives in the wrapped context. The
 * wrapper holds only a reference to it, and each accessor and setter forwards to it. Setters
 * return the wrapper itself, so chained calls keep the ZeLogContext type. createChild and
 * getParent instead wrap the delegate's result in a fresh wrapper.
 */
package com.tordara.jalretia.lib.log;

import com.tordara.jalretia.contracts.IAccount;
import com.tordara.jalretia.lib.container.contracts.IContainer;

import javax.annotation.Nonnull;

public class CurrentZeLogContext extends CurrentLogContext {
  /**
   * Public, with a public constructor, so other code can wrap an existing LogContext directly
   * instead of only through begin.
   */
  public static class ZeLogContextImpl implements ZeLogContext {
    /**
     * Final, so a wrapper never switches to another context. It is not checked for null: a null
     * passed to the constructor surfaces only on the first forwarded call, as a
     * NullPointerException.
     */
    private final LogContext mLogContext;

    @Override
    @Nonnull
    public String get(String key) {
      return mLogContext.get(key);
    }

    @Override
    @Nonnull
    public String getAccountName() {
      return mLogContext.getAccountName();
    }

    @Override
    @Nonnull
    public String getAccountId() {
      return mLogContext.getAccountId();
    }

    @Override
    @Nonnull
    public String getDeviceId() {
      return mLogContext.getDeviceId();
    }

    @Nonnull
    @Override
    public String getDeviceModel() {
      return mLogContext.getDeviceModel();
    }

    @Nonnull
    @Override
    public String getOperationId() {
      return mLogContext.getOperationId();
    }

    @Nonnull
    @Override
    public String getOperationName() {
      return mLogContext.getOperationName();
    }

    @Nonnull
    @Override
    public String getOperationModuleName() {
      return mLogContext.getOperationModuleName();
    }

    @Override
    public String getRequestId() {
      return mLogContext.getRequestId();
    }

    @Nonnull
    @Override
    public String getProxyIp() {
      return mLogContext.getProxyIp();
    }

    /**
     * Returns the wrapper rather than the delegate, so a chain such as set(...).setInfo(...) still
     * compiles against ZeLogContext.
     */
    @Override
    public ZeLogContext set(String key, String value) {
      mLogContext.set(key, value);
      return this;
    }

    @Override
    @Nonnull
    public ZeLogContext setAccountName(String mail) {
      mLogContext.setAccountName(mail);
      return this;
    }

    @Override
    @Nonnull
    public ZeLogContext setAccount(IAccount account) {
      mLogContext.setAccount(account);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setDeviceId(String deviceId) {
      mLogContext.setDeviceId(deviceId);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setDeviceModel(String deviceModel) {
      mLogContext.setDeviceModel(deviceModel);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setOperationId(String operationId) {
      mLogContext.setOperationId(operationId);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setOperationName(String operationName) {
      mLogContext.setOperationName(operationName);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setOperationModuleName(String moduleName) {
      mLogContext.setOperationModuleName(moduleName);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setOperationSeverityLevel(SeverityLevel severityLevel) {
      mLogContext.setOperationSeverityLevel(severityLevel);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setDedicatedLog(boolean hasDedicated) {
      mLogContext.setDedicatedLog(hasDedicated);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setLoggerName(String name) {
      mLogContext.setLoggerName(name);
      return this;
    }

    @Override
    public boolean hasDedicatedLog() {
      return mLogContext.hasDedicatedLog();
    }

    @Nonnull
    @Override
    public String getLoggerName() {
      return mLogContext.getLoggerName();
    }

    @Nonnull
    @Override
    public SeverityLevel getOperationSeverityLevel() {
      return mLogContext.getOperationSeverityLevel();
    }

    @Override
    public void freeze() {
      mLogContext.freeze();
    }

    @Nonnull
    @Override
    public ZeLogContext createChild() {
      // Only the wrapping happens here; how the child relates to this context is decided by the
      // delegate's createChild.
      return new ZeLogContextImpl(mLogContext.createChild());
    }

    @Nonnull
    @Override
    public ZeLogContext getParent() {
      // The delegate's result is wrapped without a null check. If it ever returns null, the
      // wrapper is still created, and the NullPointerException comes on the wrapper's first call.
      return new ZeLogContextImpl(mLogContext.getParent());
    }

    @Override
    public boolean isFrozen() {
      return mLogContext.isFrozen();
    }

    @Override
    public boolean isRootContext() {
      return mLogContext.isRootContext();
    }

    @Nonnull
    @Override
    public String getOriginalIp() {
      return mLogContext.getOriginalIp();
    }

    @Nonnull
    @Override
    public String getEASVersion() {
      return mLogContext.getEASVersion();
    }

    @Nonnull
    @Override
    public String getUserAddress() {
      return mLogContext.getUserAddress();
    }

    @Nonnull
    @Override
    public ZeLogContext setOriginalIp(String originalIp) {
      mLogContext.setOriginalIp(originalIp);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setEASVersion(String easVersion) {
      mLogContext.setEASVersion(easVersion);
      return this;
    }

    /**
     * Takes an int while getRequestId returns a String, so the delegate decides how the number is
     * turned into that text.
     */
    @Nonnull
    @Override
    public ZeLogContext setRequestId(int id) {
      mLogContext.setRequestId(id);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setUserAddress(String userAddress) {
      mLogContext.setUserAddress(userAddress);
      return this;
    }

    @Nonnull
    @Override
    public ZeLogContext setProxyIp(String sourceIpAddress) {
      mLogContext.setProxyIp(sourceIpAddress);
      return this;
    }

    @Override
    public void populateZimbraLogContext() {
      mLogContext.populateZimbraLogContext();
    }

    @Override
    public void cleanZimbraLogContext() {
      mLogContext.cleanZimbraLogContext();
    }

    @Override
    public ZeLogContext setInfo(IContainer info) {
      // Copies each key of the container into the context through the delegate's set. Every value
      // is cast to String: a non-String value throws ClassCastException partway through, leaving
      // earlier keys already set, while a null value is passed on as null. For example, a
      // container holding op="sync" and user="a" results in set("op","sync") and set("user","a").
      info.keySet().forEach(key -> {
        String value = (String) info.get(key);
        mLogContext.set(key, value);
      });
      return this;
    }

    public ZeLogContextImpl(LogContext logContext) {
      mLogContext = logContext;
    }
  }

  /**
   * Hides the parent's static begin for callers that name this class. A new current context is
   * still started by CurrentLogContext, but the caller receives it as a ZeLogContext that offers
   * setInfo.
   */
  public static ZeLogContext begin() {
    LogContext logContext = CurrentLogContext.begin();

    return new ZeLogContextImpl(logContext);
  }
}
