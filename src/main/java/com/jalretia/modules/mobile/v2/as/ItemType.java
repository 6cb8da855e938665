package com.jalretia.modules.mobile.v2.as;

/**
 * The class of the items of a folder, as ActiveSync names it.
 */
public enum ItemType
{
  Email("Email"),
  Calendar("Calendar"),
  Contacts("Contacts"),
  Tasks("Tasks"),
  Note("Notes"),
  SMS("SMS"),
  Unknown("Unknown");

  private final String mName;

  ItemType(String name)
  {
    mName = name;
  }

  /**
   * The class name as it travels in a Class element.
   */
  @Override
  public String toString()
  {
    return mName;
  }

  /**
   * Parses a class name, ignoring case; a name no class has gives Unknown.
   */
  public static ItemType fromString(String name)
  {
    for (ItemType type : values())
    {
      if (type.mName.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))
      {
        return type;
      }
    }
    return Unknown;
  }
}
