/*
 * Contract for writing a content class through an AsWriter, chosen by the isEmail2 flag.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;

public interface ContentClassEncoder
{
  void encode(AsWriter writer, boolean isEmail2)
    throws IOException;
}
