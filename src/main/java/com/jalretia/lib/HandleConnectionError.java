package com.jalretia.lib;

import com.jalretia.lib.Error.InvalidPacketError;
import com.jalretia.lib.Error.PAPIStreamConnectionError;
import com.tordara.jalretia.lib.log.ZELog;

/**
 * Runs a job that talks to another server, running it again when the connection fails; after the
 * last attempt the connection error is thrown.
 */
public class HandleConnectionError
{
  private static final int  sAttempts          = 3;
  private static final long sRetryDelayInMillis = 1000L;

  public interface Job
  {
    void run() throws InvalidPacketError;
  }

  public static void run(Job job) throws InvalidPacketError
  {
    for (int attempt = 1; ; attempt++)
    {
      try
      {
        job.run();
        return;
      }
      catch (PAPIStreamConnectionError e)
      {
        if (attempt >= sAttempts)
        {
          throw e;
        }
        ZELog.core.warn("Connection error, attempt " + attempt + " of " + sAttempts + ": " + e.getMessage());
        try
        {
          Thread.sleep(sRetryDelayInMillis * attempt);
        }
        catch (InterruptedException interrupted)
        {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }
}
