/*
 * Stand-in for the host mail server's ZAL layer: DistributionList, a group whose members are
 * listed one by one.
 */
package org.openzal.zal;

import org.openzal.zal.provisioning.TargetType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistributionList extends Group
{
  DistributionList(Map<String, ?> attrs)
  {
    super(attrs);
  }

  @Override
  public TargetType getEntryType()
  {
    return TargetType.dl;
  }

  public void addMembers(List<String> members)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("+" + A_member, members);
    modify(attrs);
  }

  public void removeMembers(List<String> members)
  {
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("-" + A_member, members);
    modify(attrs);
  }
}
