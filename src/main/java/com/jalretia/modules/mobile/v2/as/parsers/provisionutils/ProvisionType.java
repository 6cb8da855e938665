/*
 * Names the two accepted policy types; toString returns the same wire string that PolicyParser
 * compares against.
 */
package com.jalretia.modules.mobile.v2.as.parsers.provisionutils;

public enum ProvisionType {
  MSWAPProvisioningXML("MS-WAP-Provisioning-XML"),
  MSEASProvisioningWBXML("MS-EAS-Provisioning-WBXML");

  private final String mValue;

  ProvisionType(String value) {
    mValue = value;
  }

  @Override
  public String toString() {
    return mValue;
  }
}
