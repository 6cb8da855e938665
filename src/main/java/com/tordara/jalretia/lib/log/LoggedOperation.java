package com.tordara.jalretia.lib.log;

import java.util.UUID;

/**
 * What a log context records of the operation it belongs to: its id, name and module, and
 * whether and from which level the operation has a log file of its own. The methods are named
 * as ZEOperation names them.
 */
public interface LoggedOperation {
  UUID getUUId();

  String getName();

  String getModuleName();

  boolean dedicatedLog();

  SeverityLevel getDedicatedLogLevel();
}
