package com.jalretia.lib;

/**
 * Which blobs a check covers: the mail server's, Drive's, or all of them.
 */
public enum BlobType
{
  ZIMBRA,
  DRIVE,
  ALL;

  /**
   * The type named, in any case; IllegalArgumentException for any other name.
   */
  public static BlobType fromString(String name)
  {
    for (BlobType type : values())
    {
      if (type.name().equalsIgnoreCase(name))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown blob type: " + name);
  }

  /**
   * ALL contains every type, any other type only itself.
   */
  public boolean containsType(BlobType type)
  {
    return this == ALL || this == type;
  }
}
