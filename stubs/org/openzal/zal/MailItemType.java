/*
 * Stand-in for the host mail server's ZAL layer: MailItemType, the kinds of mailbox item with the
 * type byte each is stored under (the Item.TYPE_* values) and its name (Item.getNameForType).
 */
package org.openzal.zal;

public enum MailItemType
{
  UNKNOWN(Item.TYPE_UNKNOWN),
  FOLDER(Item.TYPE_FOLDER),
  SEARCHFOLDER(Item.TYPE_SEARCHFOLDER),
  TAG(Item.TYPE_TAG),
  CONVERSATION(Item.TYPE_CONVERSATION),
  MESSAGE(Item.TYPE_MESSAGE),
  CONTACT(Item.TYPE_CONTACT),
  DOCUMENT(Item.TYPE_DOCUMENT),
  NOTE(Item.TYPE_NOTE),
  FLAG(Item.TYPE_FLAG),
  APPOINTMENT(Item.TYPE_APPOINTMENT),
  MOUNTPOINT(Item.TYPE_MOUNTPOINT),
  WIKI(Item.TYPE_WIKI),
  TASK(Item.TYPE_TASK),
  CHAT(Item.TYPE_CHAT),
  COMMENT(Item.TYPE_COMMENT),
  LINK(Item.TYPE_LINK);

  private final byte mType;

  MailItemType(byte type)
  {
    mType = type;
  }

  public byte toByte()
  {
    return mType;
  }

  /*
   * The name of the type byte, "unknown" for a byte no type has.
   */
  public static String of(byte type)
  {
    return Item.getNameForType(type);
  }

  /*
   * The type of the name (its enum name or its item type name, in any case).
   */
  public static MailItemType of(String name)
  {
    for (MailItemType type : values())
    {
      if (type.name().equalsIgnoreCase(name) || (type != UNKNOWN && Item.getNameForType(type.mType).equalsIgnoreCase(name)))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("unknown item type " + name);
  }

  /*
   * The type bytes of a comma-separated list of type names.
   */
  public static byte[] typeArrayFrom(String names)
  {
    String[] parts = names.split(",");
    byte[] types = new byte[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      MailItemType type = of(parts[i].trim());
      if (type == UNKNOWN)
      {
        throw new IllegalArgumentException("unknown item type " + parts[i]);
      }
      types[i] = type.mType;
    }
    return types;
  }
}
