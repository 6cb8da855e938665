/*
 * Cos datatype whose checkValidity never throws, so every instance passes the check.
 */
package com.jalretia.zxcli.datatypes;

public class ZxCos extends ZxDatatype {

  @Override
  public void checkValidity() throws ZxInvalidParameterException {

  }
}
