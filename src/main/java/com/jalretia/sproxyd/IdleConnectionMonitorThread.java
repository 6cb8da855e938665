/*
 * Runs a background thread that wakes every threadWait milliseconds to close expired pooled
 * connections. If a positive idle timeout was given, it also closes connections idle longer than
 * that many seconds. shutdown sets a volatile flag and wakes the thread, so the loop exits without
 * waiting out the interval; an interrupt also ends it.
 */
package com.jalretia.sproxyd;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

class IdleConnectionMonitorThread extends Thread
{

  private final HttpClientConnectionManager connectionManager;
  private final int                         threadWait;
  private final Runnable                    idleConnectionTimeoutReaper;

  private volatile boolean shutdown;

  public IdleConnectionMonitorThread(
    HttpClientConnectionManager connectionManager,
    int threadWait,
    int idleConnectionTimeoutSeconds)
  {
    this.connectionManager = connectionManager;
    // Zero is rejected because wait(0) would block until notified, so the sweep would never run on
    // its own.
    if (threadWait <= 0)
    {
      throw new UnsupportedOperationException();
    }
    this.threadWait = threadWait;

    // A timeout of zero or less leaves a no-op reaper, so only expired connections are closed.
    if (idleConnectionTimeoutSeconds > 0)
    {
      idleConnectionTimeoutReaper = () -> connectionManager.closeIdleConnections(
        idleConnectionTimeoutSeconds,
        TimeUnit.SECONDS
      );
    }
    else
    {
      idleConnectionTimeoutReaper = () -> { };
    }
  }

  @Override
  public void run()
  {
    try
    {
      while (!shutdown)
      {
        synchronized (this)
        {
          // The wait can return early on notifyAll from shutdown; the sweep still runs once before
          // the flag is rechecked.
          wait(threadWait);

          // Close expired connections
          connectionManager.closeExpiredConnections();

          // (optional) Close connections idle for longer than the configured timeout
          idleConnectionTimeoutReaper.run();
        }
      }
    }
    catch (InterruptedException ex)
    {
      // terminate
    }
  }

  public void shutdown()
  {
    shutdown = true;
    // The flag is set before notifying, so the woken loop sees it at its next check and stops.
    synchronized (this)
    {
      notifyAll();
    }
  }
}
