package com.jalretia.lib.operations;

import com.tordara.jalretia.lib.log.LoggedOperation;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Holds the OperationInfo that every operation is built with.
 */
public abstract class BaseOperation implements Operation, LoggedOperation
{
  private final OperationInfo mOperationInfo;

  public BaseOperation(OperationInfo operationInfo)
  {
    mOperationInfo = operationInfo;
  }

  @Override
  @Nonnull
  public OperationInfo getOperationInfo()
  {
    return mOperationInfo;
  }

  @Override
  public UUID getUUId()
  {
    return UUID.fromString(mOperationInfo.getId().toString());
  }

  @Override
  public String getName()
  {
    return mOperationInfo.getName();
  }

  @Override
  public String getModuleName()
  {
    return mOperationInfo.getModuleName().toString();
  }

  @Override
  public boolean dedicatedLog()
  {
    return mOperationInfo.hasDedicatedLog();
  }

  /**
   * OperationInfo holds no level of its own: a dedicated log starts from INFORMATION, as
   * ZEOperation's does.
   */
  @Override
  public SeverityLevel getDedicatedLogLevel()
  {
    return SeverityLevel.INFORMATION;
  }
}
