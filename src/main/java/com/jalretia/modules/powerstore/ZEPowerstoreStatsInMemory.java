/*
 * A ZEPowerstoreStats that keeps nothing: every counter and policy is discarded. getLastOutcome
 * returns an empty string, and getStatistics returns a new empty JSONObject on each call.
 */
package com.jalretia.modules.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

public class ZEPowerstoreStatsInMemory implements ZEPowerstoreStats
{
  @Override
  public String getLastOutcome()
  {
    return "";
  }

  @Override
  public void registerMoved( final int numEntries )
  {
  }

  @Override
  public void registerRead( final long size )
  {
  }

  @Override
  public void registerWritten( final long size )
  {
  }

  @Override
  public void registerLastPolicies( final String policies ) throws ZxError
  {
  }

  /**
   * Both close methods do nothing and throw nothing, so they may be called any number of times.
   */
  @Override
  public void close()
  {
  }

  @Override
  public void close( final int outcome )
  {
  }

  @Override
  public JSONObject getStatistics()
  {
    return new JSONObject( );
  }
}
