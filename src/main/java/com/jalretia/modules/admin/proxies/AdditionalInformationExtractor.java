package com.jalretia.modules.admin.proxies;

import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * An implementer of this interface extracts additional information as a map of strings
 */
public interface AdditionalInformationExtractor
{
  /**
   * Extract information and return a map of strings
   * @param provisioning a Zimbra provisioning
   * @param context a Zimbra context
   * @return a map of <code>String</code>s
   */
  Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context);
}
