package com.jalretia.modules.backup.operations;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCodes;

/**
 * The metadata file of an account or item holds no state (it is empty).
 */
public class MetadataHasNoStatesException extends CoherencyCheckException
{
  public MetadataHasNoStatesException(String id)
  {
    super(ErrorCodes.NO_STATE_IN_METADATA);
    setDetail("date", "any");
    setDetail("first_date", "no states available");
    setDetail("id", id);
  }
}
