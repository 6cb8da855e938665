package com.jalretia.modules.mobile.v2.engine.actions.utils;

/**
 * The reference a device gets for one attachment and sends back to download it: the account
 * owning the item, the item id as the device knows it and the MIME part name, separated by colons
 * (for example "6c2d...:257:2").
 */
public class AttachmentFileReference
{
  private static final String SEPARATOR = ":";

  private final String mAccountId;
  private final String mItemId;
  private final String mPartName;

  public AttachmentFileReference(String accountId, String itemId, String partName)
  {
    mAccountId = accountId;
    mItemId = itemId;
    mPartName = partName;
  }

  /**
   * @throws IllegalArgumentException when the reference does not have the three parts
   */
  public static AttachmentFileReference fromString(String reference)
  {
    if (reference == null)
    {
      throw new IllegalArgumentException("Missing file reference");
    }
    String[] parts = reference.split(SEPARATOR, 3);
    if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty())
    {
      throw new IllegalArgumentException("Invalid file reference " + reference);
    }
    return new AttachmentFileReference(parts[0], parts[1], parts[2]);
  }

  public String getAccountId()
  {
    return mAccountId;
  }

  public String getItemId()
  {
    return mItemId;
  }

  public String getPartName()
  {
    return mPartName;
  }

  @Override
  public String toString()
  {
    return mAccountId + SEPARATOR + mItemId + SEPARATOR + mPartName;
  }
}
