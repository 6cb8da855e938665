package com.jalretia.utils;

import com.jalretia.lib.Optional;

import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypes;

/**
 * MIME type of a file from its name alone, through Tika's registry of file name patterns.
 */
public class MimeUtils
{
  private static final MimeTypes sMimeTypes = MimeTypes.getDefaultMimeTypes();

  /**
   * Empty when no pattern matches the name.
   */
  public static Optional<String> detectMimeFromFileName(String fileName)
  {
    org.apache.tika.mime.MimeType mimeType = sMimeTypes.getMimeType(fileName);
    if (mimeType == null || MediaType.OCTET_STREAM.toString().equals(mimeType.getName()))
    {
      return Optional.empty();
    }
    return Optional.of(mimeType.getName());
  }

  public static String detectMimeFromFileNameOrDefault(String fileName, String defaultMime)
  {
    return detectMimeFromFileName(fileName).optValue(defaultMime);
  }
}
