/*
 * Maps node index states to the short codes 0, 1 and 2 that are kept in node info and passed to
 * the database status update. fromCode scans the values and throws UnsupportedOperationException
 * for any other code.
 */
package com.jalretia.modules.drive.index;

public enum DriveIndexStatus
{
  NOT_INDEXED((short)0x0000),
  INDEXED(    (short)0x0001),
  DO_NOT_INDEX(    (short)0x0002);

  private Short mStatusCode;

  DriveIndexStatus(Short code){
    mStatusCode = code;
  }

  public short toCode(){
    return mStatusCode;
  }

  public static DriveIndexStatus fromCode(int code){
    for (DriveIndexStatus status : values())
    {
      if(status.toCode() == code){
        return status;
      }
    }
    throw new UnsupportedOperationException("Status Code: "+code+"not supported!");
  }
}
