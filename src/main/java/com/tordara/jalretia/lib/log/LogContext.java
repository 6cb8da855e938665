package com.tordara.jalretia.lib.log;

import com.tordara.jalretia.contracts.IAccount;

import javax.annotation.Nonnull;

/**
 * Key/value information attached to the log lines of a thread. Getters return "" for a value
 * that was never set; a child context reads through to its parent. Setters return the context
 * so calls can be chained.
 */
public interface LogContext {
  String ACCOUNT_NAME = "account";
  String ACCOUNT_ID = "accountId";
  String DEVICE_ID = "deviceId";
  String DEVICE_MODEL = "deviceModel";
  String OPERATION_ID = "operationId";
  String OPERATION_NAME = "operationName";
  String OPERATION_MODULE_NAME = "module";
  String REQUEST_ID = "requestId";
  String PROXY_IP = "proxyIp";
  String ORIGINAL_IP = "originalIp";
  String EAS_VERSION = "easVersion";
  String USER_ADDRESS = "userAddress";
  String USER_AGENT = "userAgent";
  String LOGGER_NAME = "loggerName";

  @Nonnull
  String get(String key);

  @Nonnull
  String getAccountName();

  @Nonnull
  String getAccountId();

  @Nonnull
  String getDeviceId();

  @Nonnull
  String getDeviceModel();

  @Nonnull
  String getOperationId();

  @Nonnull
  String getOperationName();

  @Nonnull
  String getOperationModuleName();

  String getRequestId();

  @Nonnull
  String getProxyIp();

  @Nonnull
  String getOriginalIp();

  @Nonnull
  String getEASVersion();

  @Nonnull
  String getUserAddress();

  @Nonnull
  String getLoggerName();

  @Nonnull
  SeverityLevel getOperationSeverityLevel();

  boolean hasDedicatedLog();

  LogContext set(String key, String value);

  @Nonnull
  LogContext setAccountName(String mail);

  @Nonnull
  LogContext setAccount(IAccount account);

  @Nonnull
  LogContext setDeviceId(String deviceId);

  @Nonnull
  LogContext setDeviceModel(String deviceModel);

  @Nonnull
  LogContext setOperationId(String operationId);

  @Nonnull
  LogContext setOperationName(String operationName);

  @Nonnull
  LogContext setOperationModuleName(String moduleName);

  @Nonnull
  LogContext setOperationSeverityLevel(SeverityLevel severityLevel);

  @Nonnull
  LogContext setDedicatedLog(boolean hasDedicated);

  @Nonnull
  LogContext setLoggerName(String name);

  @Nonnull
  LogContext setOriginalIp(String originalIp);

  @Nonnull
  LogContext setEASVersion(String easVersion);

  @Nonnull
  LogContext setRequestId(int id);

  @Nonnull
  LogContext setUserAddress(String userAddress);

  @Nonnull
  LogContext setProxyIp(String sourceIpAddress);

  /**
   * Fills the operation fields from the operation: id, name, module and its dedicated log
   * settings.
   */
  @Nonnull
  default LogContext setOperation(LoggedOperation operation) {
    setOperationId(operation.getUUId().toString());
    setOperationName(operation.getName());
    setOperationModuleName(operation.getModuleName());
    setDedicatedLog(operation.dedicatedLog());
    setOperationSeverityLevel(operation.getDedicatedLogLevel());
    return this;
  }

  @Nonnull
  default LogContext setUserAgent(String userAgent) {
    return set(USER_AGENT, userAgent);
  }

  /**
   * After freeze the context can no longer be changed; the next begin starts a child.
   */
  void freeze();

  boolean isFrozen();

  boolean isRootContext();

  @Nonnull
  LogContext createChild();

  @Nonnull
  LogContext getParent();

  /**
   * Copies the account and request values into the log4j MDC of this thread, so lines logged
   * through log4j carry them; cleanZimbraLogContext removes them.
   */
  void populateZimbraLogContext();

  void cleanZimbraLogContext();
}
