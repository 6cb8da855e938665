package com.jalretia.modules.mobile.v2.engine.mime;

import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Rewrites the Content-Transfer-Encoding header of a part into one of the encodings a MIME parser
 * knows, so that a misspelt or padded value does not make the part unreadable.
 */
public class ContentTransferNormalizer
{
  private static final String HEADER = "Content-Transfer-Encoding";

  public void normalizeContentTransfer(Part part) throws MessagingException
  {
    String[] values = part.getHeader(HEADER);
    if (values == null || values.length == 0)
    {
      return;
    }
    String value = values[0] == null ? "" : values[0].trim().toLowerCase(Locale.ROOT);
    String normalized;
    switch (value.replace("-", "").replace("_", ""))
    {
      case "base64":
        normalized = "base64";
        break;
      case "quotedprintable":
        normalized = "quoted-printable";
        break;
      case "7bit":
        normalized = "7bit";
        break;
      case "8bit":
        normalized = "8bit";
        break;
      case "binary":
        normalized = "binary";
        break;
      default:
        normalized = null;
    }
    if (normalized == null)
    {
      // an encoding nobody can decode: the content is read as it is
      part.removeHeader(HEADER);
    }
    else if (!normalized.equals(values[0]) || values.length > 1)
    {
      part.setHeader(HEADER, normalized);
    }
  }
}
