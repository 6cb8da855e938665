/*
 * Extends the body encoding inherited from BodyContentEncoder120 by overriding encodePreview to
 * write a preview element.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public class BodyContentEncoder140 extends BodyContentEncoder120 {
  private static final int TAG_BODY = 4362;
  private static final int TAG_DATA = 4363;
  private static final int TAG_ESTIMATED_DATA_SIZE = 4364;
  private static final int TAG_TRUNCATED = 4365;
  private static final int TAG_TYPE = 4358;
  private static final int TAG_TRUNCATION_SIZE = 4359;
  private static final int TAG_ALL_OR_NONE = 4360;
  private static final int TAG_PREVIEW = 4376;

  @Override
  protected void encodePreview(AsWriter writer, String plainText, BodyPreference bodyPreference)
      throws IOException {
    if (bodyPreference.getPreview().hasValue()) {
      // The preview is the smaller of the text length and the requested size: 200 characters with
      // a preview of 255 sends all 200, and with 50 sends the first 50. An absent preview value or
      // empty text writes nothing.
      int previewSize = Math.min(plainText.length(), bodyPreference.getPreview().getValue());

      if (plainText.length() > 0) {
        writer.writeTagWithContent(TAG_PREVIEW, plainText.substring(0, previewSize));
      }
    }
  }
}
