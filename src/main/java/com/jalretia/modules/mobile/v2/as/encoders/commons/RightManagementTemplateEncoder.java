/*
 * Declares how right-management templates are written to an AsWriter, either one event at a time
 * or a whole list in a single call; both forms may throw IOException.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.events.RightManagementTemplateEvent;

import java.io.IOException;
import java.util.List;

public interface RightManagementTemplateEncoder {

  void encode(AsWriter writer, RightManagementTemplateEvent event) throws IOException;

  void encode(AsWriter writer, List<RightManagementTemplateEvent> events) throws IOException;
}
