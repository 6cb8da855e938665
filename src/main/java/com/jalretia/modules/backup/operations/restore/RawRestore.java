package com.jalretia.modules.backup.operations.restore;

import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.modules.backup.v2.Metadata;

/**
 * Puts one backed-up object back as it was, with its own id, from its newest state.
 */
public interface RawRestore
{
  void restore(Metadata metadata, boolean skipProvisioning, boolean deleteWhenConflict)
    throws UnableToFindStateInDateError, RestoreFailed;

  /**
   * The object could not be restored; the cause tells why.
   */
  class RestoreFailed extends Exception
  {
    public RestoreFailed(Throwable cause)
    {
      super(cause.getMessage(), cause);
    }

    public RestoreFailed(String message)
    {
      super(message);
    }
  }
}
