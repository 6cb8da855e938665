/*
 * The contract for counting one Powerstore run: items moved, bytes read and written, and the last
 * policies. The run ends through close, which can take an outcome code.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

public interface ZEPowerstoreStats
{
  String getLastOutcome();
  void registerMoved(final int numEntries);
  void registerRead(final long size);
  void registerWritten(final long size);
  void registerLastPolicies(final String policies) throws ZxError;
  void close() throws ZxError;
  void close(final int outcome) throws ZxError;
  JSONObject getStatistics();
}
