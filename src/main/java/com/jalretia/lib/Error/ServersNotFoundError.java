/*
 * Error for server references that were not found, joined with ", " under "server". For example,
 * ["a","b"] gives SERVERS_NOT_FOUND, while zero or one reference gives SERVER_NOT_FOUND.
 */
package com.jalretia.lib.Error;

import java.util.Collection;

public class ServersNotFoundError extends ZxError
{
  public ServersNotFoundError(Collection<String> serverRefs)
  {
    super(serverRefs.size() > 1 ? ErrorCodes.SERVERS_NOT_FOUND : ErrorCodes.SERVER_NOT_FOUND);
    setDetail("server", String.join( ", ", serverRefs));
  }
}
