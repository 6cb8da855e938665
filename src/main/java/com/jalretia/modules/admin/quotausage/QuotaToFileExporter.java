/*
 * Sink for dated quota batches: add each batch, then call write once to emit the output.
 */
package com.jalretia.modules.admin.quotausage;

import java.io.IOException;
import java.util.Date;

public interface QuotaToFileExporter
{
  void addQuotaUsage(Date date, QuotaUsageData quotaUsage, boolean headersAlreadyPrinted) throws IOException;

  void write() throws IOException;
}
