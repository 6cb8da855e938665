package com.jalretia.utils;

import com.jalretia.ZEBuildInfo;

import org.openzal.zal.lib.Version;

/**
 * Version of this build, read from ZEBuildInfo, and of the peers that ZELink talks to.
 */
public class JalretiaVersion extends Version
{
  public static final JalretiaVersion current = fromString(ZEBuildInfo.JalretiaVersion);

  public JalretiaVersion(int major, int minor, int micro)
  {
    super(major, minor, micro);
  }

  /**
   * "3.20.0" gives 3, 20, 0; missing parts count as 0.
   */
  private static JalretiaVersion fromString(String version)
  {
    String[] parts = version.split("\\.");
    int[] numbers = new int[3];
    for (int i = 0; i < numbers.length && i < parts.length; i++)
    {
      numbers[i] = Integer.parseInt(parts[i]);
    }
    return new JalretiaVersion(numbers[0], numbers[1], numbers[2]);
  }
}
