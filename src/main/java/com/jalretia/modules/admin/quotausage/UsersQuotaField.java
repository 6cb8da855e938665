/*
 * Maps a requested user quota field to the name used in quota data: spaceUsedAccounts in any
 * letter case becomes used, an empty string stays empty, and any other name throws
 * QuotaFileFieldNotExists for user.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.Error.QuotaFileFieldNotExists;
import com.jalretia.lib.Error.ZxError;

public class UsersQuotaField implements QuotaField
{
  public static String SPACE_USED = "spaceUsedAccounts";

  private final String mField;


  public UsersQuotaField(String field) throws ZxError
  {
    if (SPACE_USED.equalsIgnoreCase(field))
    {
      mField = "used";
    }
    else if (field.isEmpty())
    {
      mField = "";
    }
    else
    {
      throw new QuotaFileFieldNotExists(field, "user");
    }
  }

  @Override
  public String getFieldName()
  {
    return mField;
  }
}
