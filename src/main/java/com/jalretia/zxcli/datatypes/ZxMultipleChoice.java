/*
 * Multiple-choice datatype whose checkValidity never throws, so every instance passes.
 */
package com.jalretia.zxcli.datatypes;

public class ZxMultipleChoice extends ZxDatatype {

  @Override
  public void checkValidity() throws ZxInvalidParameterException {

  }
}
