/*
 * Implements CategoriesEncoder with an encode that writes nothing to the writer.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.util.List;

public class StubCategoriesEncoder implements CategoriesEncoder {

  @Override
  public void encode(AsWriter writer, List<String> categories) throws IOException {

  }
}
