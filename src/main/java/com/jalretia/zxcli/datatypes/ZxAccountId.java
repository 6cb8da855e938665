/*
 * Account id datatype whose checkValidity never throws, so every instance passes.
 */
package com.jalretia.zxcli.datatypes;

public class ZxAccountId extends ZxDatatype {

  @Override
  public void checkValidity() throws ZxInvalidParameterException {

  }
}
