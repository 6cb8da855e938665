/*
 * ZxError for an unknown S3 volume, recording the volume name as "volumeName".
 */
package com.jalretia.lib.Error;

public class NoSuchS3Store extends ZxError
{
  public NoSuchS3Store(String volumeName)
  {
    super(ErrorCodes.NO_SUCH_S3_VOLUME);
    setDetail("volumeName", volumeName);
  }

}
