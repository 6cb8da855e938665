/*
 * ZxError for an unknown class of service, recording the given id as "cos".
 */
package com.jalretia.lib.Error;

public class NoSuchCosError extends ZxError {
  public NoSuchCosError(String id) {
    super(ErrorCodes.NO_SUCH_COS);
    setDetail("cos", id);
  }
}
