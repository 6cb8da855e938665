/*
 * Account name datatype whose checkValidity never throws, so every instance passes.
 */
package com.jalretia.zxcli.datatypes;

public class ZxAccountName extends ZxDatatype {

  @Override
  public void checkValidity() throws ZxInvalidParameterException {

  }
}
