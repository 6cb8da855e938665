/*
 * Abstract base whose subclasses each supply checkValidity, signalling a bad parameter by throwing
 * ZxInvalidParameterException.
 */
package com.jalretia.zxcli.datatypes;

public abstract class ZxDatatype {
  public abstract void checkValidity() throws ZxInvalidParameterException;
}
