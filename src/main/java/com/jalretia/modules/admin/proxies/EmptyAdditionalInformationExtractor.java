package com.jalretia.modules.admin.proxies;

import java.util.HashMap;
import java.util.Map;

import org.openzal.zal.Provisioning;
import org.openzal.zal.soap.ZimbraContext;

/**
 * Extracts nothing: for the requests whose log entry needs no information.
 */
public class EmptyAdditionalInformationExtractor implements AdditionalInformationExtractor
{
  @Override
  public Map<String, String> extractInfo(Provisioning provisioning, ZimbraContext context)
  {
    return new HashMap<String, String>();
  }
}
