/*
 * Sends one request to a server over a link stream and returns its JSON reply. The caller's
 * parameters become the header, tagged with the sproxyd module and the given action. The stream is
 * closed whether or not a reply arrives.
 */
package com.jalretia.modules.sproxyd.operation;

import com.jalretia.lib.Container;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;

import org.openzal.zal.Server;

/**
 * Sends one of the sproxyd module's internal requests to a server and returns its reply.
 */
class SproxydServersRequest
{
  private final ZxLinkStreamProvider mZxLinkStreamProvider;

  SproxydServersRequest(ZxLinkStreamProvider zxLinkStreamProvider)
  {
    mZxLinkStreamProvider = zxLinkStreamProvider;
  }

  /**
   * Throws IllegalStateException when no packet comes back; exceptions from opening, writing or
   * reading the stream reach the caller unchanged.
   */
  JSONObject send(Server server, String action, Container parameters) throws Exception
  {
    ZELinkStream stream = mZxLinkStreamProvider.getStreamTo(server.getServerHostname());
    try
    {
      JSONObject request = new JSONObject(parameters);
      request.put("zxlink", "false");
      request.put("module", ModuleName.SPROXYD.getModuleName());
      request.put("action", action);
      stream.writeHeader(request);
      stream.writeEndOfPacket();
      if (!stream.readPacket())
      {
        throw new IllegalStateException("No answer from " + server.getServerHostname());
      }
      return stream.getJSON();
    }
    finally
    {
      mZxLinkStreamProvider.close(stream);
    }
  }
}
