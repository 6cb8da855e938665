/*
 * Describes one SAML property problem as a property name plus an ErrorKind and renders it as a
 * sentence.
 */
package com.jalretia.modules.auth.handlers.saml;

public class SamlPropertyError
{
  public enum ErrorKind {
    property_is_missing("is missing"),
    invalid_url("is not a valid url");

    private final String mErrorDescription;

    ErrorKind(String errorDescription)
    {
      mErrorDescription = errorDescription;
    }

    public String getErrorDescription()
    {
      return mErrorDescription;
    }
  }

  private final String name;
  private final ErrorKind errorKind;

  public SamlPropertyError(String name, ErrorKind errorKind)
  {
    this.name = name;
    this.errorKind = errorKind;
  }

  public String getName()
  {
    return name;
  }

  public ErrorKind getErrorKind()
  {
    return errorKind;
  }

  @Override
  public String toString()
  {
    // For example, name x with invalid_url gives "Property x is not a valid url."
    return "Property "+name+" "+errorKind.getErrorDescription()+".";
  }

}
