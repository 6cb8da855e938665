/*
 * ZxError for an unknown version, recording the given id as "version".
 */
package com.jalretia.lib.Error;

public class NoSuchVersionError extends ZxError
{
  public NoSuchVersionError(String id)
  {
    super(ErrorCodes.NO_SUCH_VERSION);
    setDetail("version", id);
  }
}
