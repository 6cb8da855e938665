package com.jalretia.lib;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Checks that a text is a single bare e-mail address, local part and domain.
 */
public class EmailValidator
{
  public boolean validate(String address)
  {
    if (address == null || address.indexOf('@') <= 0)
    {
      return false;
    }
    try
    {
      InternetAddress internetAddress = new InternetAddress(address, true);
      internetAddress.validate();
      return address.equals(internetAddress.getAddress());
    }
    catch (AddressException e)
    {
      return false;
    }
  }
}
