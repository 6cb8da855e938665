package com.jalretia.lib.vfs.alibaba;

/**
 * The name is not an Alibaba Cloud OSS region.
 */
public class InvalidAlibabaRegionException extends IllegalArgumentException
{
  public InvalidAlibabaRegionException(String region)
  {
    super("Invalid Alibaba region: " + region);
  }
}
