package com.jalretia.modules.chat.v3.internalApi;

/**
 * One server-to-server API. Implementations are annotated with TeamInternalApi, which gives the
 * name they are called by and the first protocol version they serve.
 */
public interface InternalApi
{
  InternalAnswer execute(InternalRequest request);
}
