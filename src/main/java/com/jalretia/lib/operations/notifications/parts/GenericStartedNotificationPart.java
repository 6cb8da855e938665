/*
 * Writes the started block of an operation notification: the operation name, its id and the
 * current server, plus the dedicated log path when the operation has one. The severity level is
 * not read.
 */
package com.jalretia.lib.operations.notifications.parts;

import com.jalretia.lib.ZEConfig;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.tordara.jalretia.lib.log.writers.ZELogWriterOperation;
import com.jalretia.lib.operations.OperationInfo;

public class GenericStartedNotificationPart implements BodyNotificationPart {

  private final OperationInfo mOperationInfo;

  public GenericStartedNotificationPart(OperationInfo operationInfo) {
    this.mOperationInfo = operationInfo;
  }

  @Override
  public void appendText(StringBuilder text, SeverityLevel severityLevel) {

    text.append("Operation ").append(mOperationInfo.getDescriptiveName()).append(" Started.\n\n")
        .append("Operation Id: ").append(mOperationInfo.getId().toString()).append("\n")
        .append("Operation Host: ").append(ZEConfig.getCurrentServer()).append("\n");

    // Without a dedicated log the path line is left out, so the block ends after the host line.
    if (mOperationInfo.hasDedicatedLog()) {
      text.append("Operation Log path: ").append(ZELogWriterOperation.getLogPath(mOperationInfo))
          .append("\n");
    }
  }
}
