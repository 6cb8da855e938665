package com.jalretia.modules.core.services.zxlink;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Hands out ZxLink streams to other servers. A stream given back with pushStream is kept idle
 * for its host and handed out again by the next getStreamTo, as long as it is still open and was
 * used less than ZELinkStream.sIDLE_TIMEOUT ago (the server closes idle connections after that).
 */
@Singleton
public class ZxLinkStreamProvider
{
  private final ZEClientHelper                        mClientHelper;
  private final Map<String, LinkedList<ZELinkStream>> mIdleStreams;

  @Inject
  public ZxLinkStreamProvider(ZEClientHelper clientHelper)
  {
    mClientHelper = clientHelper;
    mIdleStreams = new HashMap<>();
  }

  public ZELinkStream getStreamTo(String host) throws ZxError
  {
    ZELinkStream stream;
    while ((stream = popIdleStream(host)) != null)
    {
      if (!stream.isClosed()
        && System.currentTimeMillis() - stream.getLastActivityTimeStamp() < ZELinkStream.sIDLE_TIMEOUT)
      {
        return stream;
      }
      close(stream);
    }

    return mClientHelper.openStreamTo(host);
  }

  public void pushStream(ZELinkStream stream, String host)
  {
    if (stream == null)
    {
      return;
    }
    if (stream.isClosed())
    {
      return;
    }

    stream.setDefaultTimeout();
    synchronized (mIdleStreams)
    {
      mIdleStreams.computeIfAbsent(host, h -> new LinkedList<>()).push(stream);
    }
  }

  public void close(ZELinkStream stream)
  {
    if (stream == null)
    {
      return;
    }
    try
    {
      stream.close();
    }
    catch (RuntimeException e)
    {
      ZELog.core.debug("Unable to close ZxLink stream to " + stream.getHostName() + ": " + e.getMessage());
    }
  }

  private ZELinkStream popIdleStream(String host)
  {
    synchronized (mIdleStreams)
    {
      LinkedList<ZELinkStream> streams = mIdleStreams.get(host);
      if (streams == null || streams.isEmpty())
      {
        return null;
      }
      return streams.pop();
    }
  }
}
