/*
 * Path datatype whose checkValidity never throws, so every instance passes the check.
 */
package com.jalretia.zxcli.datatypes;

public class ZxPath extends ZxDatatype {

  @Override
  public void checkValidity() throws ZxInvalidParameterException {

  }
}
