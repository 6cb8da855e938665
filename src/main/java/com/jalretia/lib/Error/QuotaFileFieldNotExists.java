/*
 * Error for a missing quota-file field; it stores the field's name and type as two separate
 * details.
 */
package com.jalretia.lib.Error;

public class QuotaFileFieldNotExists extends ZxError
{
  public QuotaFileFieldNotExists( String name, String type)
  {
    super(ErrorCodes.FIELD_OF_QUOTA_FILE_NOT_EXIST);
    setDetail("name", name);
    setDetail("type", type);
  }
}
