/*
 * Stand-in for the host mail server's ZAL layer: CalendarResource, an account that stands for a
 * room or a piece of equipment.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.Map;

public class CalendarResource extends Account
{
  CalendarResource(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.calresource;
  }

  @Override
  public boolean isCalendarResource()
  {
    return true;
  }
}
