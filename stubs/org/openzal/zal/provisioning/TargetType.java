/*
 * Stand-in for the host mail server's ZAL layer: TargetType, the kinds of directory entry that
 * rights are granted on; each entry reports its own.
 */
package org.openzal.zal.provisioning;

public enum TargetType
{
  account,
  calresource,
  cos,
  dl,
  group,
  domain,
  server,
  ucservice,
  xmppcomponent,
  zimlet,
  config,
  global;

  public String getCode()
  {
    return name();
  }

  public String getName()
  {
    return name();
  }

  public static TargetType fromCode(String code)
  {
    for (TargetType type : values())
    {
      if (type.getCode().equalsIgnoreCase(code))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown target type " + code);
  }
}
