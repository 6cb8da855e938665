/*
 * Declares the contract for writing a search store result's own fields; SearchEncoder calls it
 * right after opening each RESULT container.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.SearchStoreResultEvent;

import java.io.IOException;

public interface SearchResultEncoder {

  void encode(AsWriter writer, SearchStoreResultEvent event) throws IOException;
}
