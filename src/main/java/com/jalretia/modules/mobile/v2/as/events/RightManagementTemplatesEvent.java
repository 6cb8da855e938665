/*
 * Collects the rights management templates returned through Settings as a list of
 * RightManagementTemplateEvent. Jackson builds it from the "templates" property.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

/**
 * The rights management templates asked through Settings.
 */
public class RightManagementTemplatesEvent implements Event
{
  /**
   * The list is stored and returned without a copy, and it may be empty or null.
   */
  private final List<RightManagementTemplateEvent> mTemplates;

  @JsonCreator
  public RightManagementTemplatesEvent(
    @JsonProperty("templates") List<RightManagementTemplateEvent> templates
  )
  {
    mTemplates = templates;
  }

  public List<RightManagementTemplateEvent> getTemplates()
  {
    return mTemplates;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
