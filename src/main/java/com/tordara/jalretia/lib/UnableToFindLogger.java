package com.tordara.jalretia.lib;

import com.jalretia.lib.Error.ZxError;
import com.tordara.jalretia.lib.Error.ErrorCodesGeneric;

/**
 * No log writer with the requested id is registered.
 */
public class UnableToFindLogger extends ZxError {
  public UnableToFindLogger(int id) {
    super(ErrorCodesGeneric.UNABLE_TO_FIND_LOGGER);
    setDetail("id", id);
  }
}
