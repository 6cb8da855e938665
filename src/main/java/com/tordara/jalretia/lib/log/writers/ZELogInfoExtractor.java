/*
 * Contract for building the text placed before each log line.
 */
package com.tordara.jalretia.lib.log.writers;

import com.tordara.jalretia.lib.log.LogContext;

public interface ZELogInfoExtractor
{
    String extractInfo(LogContext logContext);
}
