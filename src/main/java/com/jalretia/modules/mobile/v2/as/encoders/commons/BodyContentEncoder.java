/*
 * Contract for writing body content through an AsWriter, either from an in-memory string or from a
 * ContentProvider, each with a type string and the client's BodyPreference to shape the output.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.modules.mobile.v2.as.parsers.syncutil.BodyPreference;

import java.io.IOException;

public interface BodyContentEncoder {
  void encodePlainOrHtml(AsWriter writer, String content, String type, BodyPreference bodyPreference)
    throws IOException;

  void encodeContentProvider(AsWriter writer, ContentProvider contentProvider, String type, BodyPreference bodyPreference)
    throws IOException;
}
