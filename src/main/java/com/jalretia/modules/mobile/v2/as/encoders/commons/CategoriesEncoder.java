/*
 * Contract for writing a list of category names through an AsWriter. Implementations choose the
 * tags.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;

import java.io.IOException;
import java.util.List;

public interface CategoriesEncoder
{
  void encode(AsWriter writer, List<String> categories)
    throws IOException;
}
