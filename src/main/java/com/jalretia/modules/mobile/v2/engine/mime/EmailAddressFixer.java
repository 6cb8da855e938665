package com.jalretia.modules.mobile.v2.engine.mime;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Turns an address as devices write it ("Name" <user@domain>, with stray spaces or brackets)
 * into the plain address the mail server stores.
 */
public class EmailAddressFixer
{
  public String fix(String address)
  {
    if (address == null)
    {
      return null;
    }
    String trimmed = address.trim();
    try
    {
      InternetAddress[] parsed = InternetAddress.parseHeader(trimmed, false);
      if (parsed.length == 1 && parsed[0].getAddress() != null && !parsed[0].getAddress().isEmpty())
      {
        return parsed[0].getAddress().trim();
      }
    }
    catch (AddressException ignore)
    {
    }
    int start = trimmed.lastIndexOf('<');
    int end = trimmed.lastIndexOf('>');
    if (start >= 0 && end > start)
    {
      return trimmed.substring(start + 1, end).trim();
    }
    return trimmed;
  }
}
