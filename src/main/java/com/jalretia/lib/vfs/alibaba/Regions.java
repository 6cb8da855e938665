package com.jalretia.lib.vfs.alibaba;

/**
 * The Alibaba Cloud OSS regions, by the names used in their endpoints ("oss-<name>.aliyuncs.com").
 */
public enum Regions
{
  CN_HANGZHOU("cn-hangzhou"),
  CN_SHANGHAI("cn-shanghai"),
  CN_NANJING("cn-nanjing"),
  CN_FUZHOU("cn-fuzhou"),
  CN_WUHAN("cn-wuhan-lr"),
  CN_QINGDAO("cn-qingdao"),
  CN_BEIJING("cn-beijing"),
  CN_ZHANGJIAKOU("cn-zhangjiakou"),
  CN_HUHEHAOTE("cn-huhehaote"),
  CN_WULANCHABU("cn-wulanchabu"),
  CN_SHENZHEN("cn-shenzhen"),
  CN_HEYUAN("cn-heyuan"),
  CN_GUANGZHOU("cn-guangzhou"),
  CN_CHENGDU("cn-chengdu"),
  CN_HONGKONG("cn-hongkong"),
  AP_NORTHEAST_1("ap-northeast-1"),
  AP_NORTHEAST_2("ap-northeast-2"),
  AP_SOUTHEAST_1("ap-southeast-1"),
  AP_SOUTHEAST_2("ap-southeast-2"),
  AP_SOUTHEAST_3("ap-southeast-3"),
  AP_SOUTHEAST_5("ap-southeast-5"),
  AP_SOUTHEAST_6("ap-southeast-6"),
  AP_SOUTHEAST_7("ap-southeast-7"),
  AP_SOUTH_1("ap-south-1"),
  EU_CENTRAL_1("eu-central-1"),
  EU_WEST_1("eu-west-1"),
  US_WEST_1("us-west-1"),
  US_EAST_1("us-east-1"),
  ME_EAST_1("me-east-1");

  private final String mName;

  Regions(String name)
  {
    mName = name;
  }

  /**
   * The region with the given name, with or without the "oss-" prefix.
   *
   * @throws InvalidAlibabaRegionException if there is none.
   */
  public static Regions fromName(String name)
  {
    String regionName = name.startsWith("oss-") ? name.substring("oss-".length()) : name;
    for (Regions region : values())
    {
      if (region.mName.equals(regionName))
      {
        return region;
      }
    }
    throw new InvalidAlibabaRegionException(name);
  }
}
