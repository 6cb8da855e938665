/*
 * Contract for writing a contact's category list. ContactApplicationDataEncoderImpl calls it only
 * when the contact has categories.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.util.List;

public interface ContactsCategoriesEncoder
{

  void encode(AsWriter writer, List<String> categories)
    throws IOException;
}
