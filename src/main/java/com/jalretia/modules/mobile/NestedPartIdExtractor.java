package com.jalretia.modules.mobile;

import org.openzal.zal.MPartInfo;

/**
 * The id of a MIME part within its whole message, such as "2.1" for the first part of the second
 * part. Parts are numbered by their path from the top, so a part inside another (an attached
 * message included) has the other's id as prefix.
 */
public class NestedPartIdExtractor
{
  public String getPartId(MPartInfo part)
  {
    return part.getPartName();
  }
}
