/*
 * Unchecked exception carrying a description, so callers of checkValidity need not catch it.
 */
package com.jalretia.zxcli.datatypes;

public class ZxInvalidParameterException extends RuntimeException {

  public ZxInvalidParameterException(String description) {
    super(description);
  }
}
