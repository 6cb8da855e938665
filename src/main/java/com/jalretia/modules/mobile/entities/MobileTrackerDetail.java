/*
 * Holds a count for one EAS version and device type that callers can add to; the version is stored
 * with an EAS_ prefix, so 16.1 becomes EAS_16.1.
 */
package com.jalretia.modules.mobile.entities;

public class MobileTrackerDetail
{
   private final String easVersion;
   private final String deviceType;
   private int count;

   public MobileTrackerDetail(String easVersion, String deviceType, int count)
   {
      this.easVersion = String.format("EAS_%s", easVersion);
      this.deviceType = deviceType;
      this.count = count;
   }

   public String getEasVersion()
   {
      return easVersion;
   }

   public String getDeviceType()
   {
      return deviceType;
   }

   public int getCount()
   {
      return count;
   }

   public void addCount(int count)
   {
      this.count += count;
   }
}
