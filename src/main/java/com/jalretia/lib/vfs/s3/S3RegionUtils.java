package com.jalretia.lib.vfs.s3;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

/**
 * Turns region names into AWS regions.
 */
public class S3RegionUtils
{
  private S3RegionUtils()
  {
  }

  /**
   * A region name such as "eu-west-1".
   *
   * @throws IllegalArgumentException if the name is not an AWS region.
   */
  public static Region regionFromString(String region)
  {
    return Region.getRegion(Regions.fromName(region));
  }
}
