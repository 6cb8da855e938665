package com.jalretia.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Who sells this package, and the names it goes by. This build is the JalreTia Suite itself,
 * none of the other packagings that the is* methods below ask about.
 */
@Singleton
public class PackageVendor
{
  public static final PackageVendor sInstance = new PackageVendor();

  private static final String sVendorName = "JalreTia";
  private static final String sCommercialName = "JalreTia Suite";

  @Inject
  public PackageVendor()
  {
  }

  public String getVendorName()
  {
    return sVendorName;
  }

  public String getCommercialName()
  {
    return sCommercialName;
  }

  /**
   * The commercial name followed by the given text, e.g. " Scheduler" gives "JalreTia Suite
   * Scheduler".
   */
  public String prefixName(String name)
  {
    return getCommercialName() + name;
  }

  public boolean isZimbraSuitePlus()
  {
    return false;
  }

  public boolean isNetworkEdition()
  {
    return false;
  }

  public boolean isZimbraX()
  {
    return false;
  }

  /**
   * The HA preview packaging is chosen by the setting jalretia.ha.preview (a system property,
   * false when absent).
   */
  public boolean isHAPreview()
  {
    return Boolean.getBoolean("jalretia.ha.preview");
  }

  /**
   * True for the packagings that the mail server's maker sells.
   */
  public boolean isSoldByZimbra()
  {
    return isZimbraSuitePlus() || isNetworkEdition() || isZimbraX();
  }
}
