package com.jalretia.lib.vfs.s3;

/**
 * The name is not an AWS region.
 */
public class InvalidS3RegionException extends IllegalArgumentException
{
  public InvalidS3RegionException(String region)
  {
    super("Invalid S3 region: " + region);
  }
}
