package com.jalretia.modules.chat.server.address;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

/**
 * The chat stores a domain either by name or by id; addresses always carry the name.
 */
@Singleton
public class ChatDbAddressConverter
{
  private final Provisioning mProvisioning;

  @Inject
  public ChatDbAddressConverter(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public String fromDb(String domain)
  {
    Domain byId = mProvisioning.getDomainById(domain);
    return byId != null ? byId.getName() : domain.toLowerCase();
  }
}
