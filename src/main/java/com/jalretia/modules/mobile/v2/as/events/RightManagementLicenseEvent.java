/*
 * Describes the rights management license on an item: owner, content owner and the template's id,
 * name and description, all plain strings. Jackson builds it from the like-named properties, and
 * encode passes it to the Encoder.
 */
package com.jalretia.modules.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.modules.mobile.v2.as.encoders.AsWriter;
import com.jalretia.modules.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Rights management license of an item.
 */
public class RightManagementLicenseEvent implements Event
{
  /**
   * None of these strings is Optional or checked, so a missing JSON property or a null argument is
   * stored as is.
   */
  private final String mOwner;
  private final String mContentOwner;
  private final String mTemplateId;
  private final String mTemplateName;
  private final String mTemplateDescription;

  /**
   * The parameter order is owner, contentOwner, then the three template fields. Code that calls
   * this constructor directly must keep that order, because every argument is a String and a swap
   * still compiles.
   */
  @JsonCreator
  public RightManagementLicenseEvent(
    @JsonProperty("owner") String owner,
    @JsonProperty("contentOwner") String contentOwner,
    @JsonProperty("templateId") String templateId,
    @JsonProperty("templateName") String templateName,
    @JsonProperty("templateDescription") String templateDescription
  )
  {
    mOwner = owner;
    mContentOwner = contentOwner;
    mTemplateId = templateId;
    mTemplateName = templateName;
    mTemplateDescription = templateDescription;
  }

  public String getOwner()
  {
    return mOwner;
  }

  public String getContentOwner()
  {
    return mContentOwner;
  }

  public String getTemplateId()
  {
    return mTemplateId;
  }

  public String getTemplateName()
  {
    return mTemplateName;
  }

  public String getTemplateDescription()
  {
    return mTemplateDescription;
  }

  @Override
  public void encode(AsWriter writer, Encoder encoder) throws IOException
  {
    encoder.encode(writer, this);
  }
}
