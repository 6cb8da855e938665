/*
 * Converts instant meeting ids to and from URL form encoding in UTF-8, so "a b/c" encodes to
 * "a+b%2Fc" and decodes back.
 */
package com.jalretia.modules.chat.v3.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class InstantMeetingUtils {

  public static String decodeId(final String instantMeetingId) throws UnsupportedEncodingException {
    return URLDecoder.decode(instantMeetingId, "utf-8");
  }

  public static String encodeId(final String instantMeetingId) {
    try {
      return URLEncoder.encode(instantMeetingId, "utf-8");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java platform must support, so this checked exception is only
      // rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

}
