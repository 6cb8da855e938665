/*
 * Service contract that hands out the private and public key to use for a given domain.
 */
package com.jalretia.modules.auth.services.contracts;

import com.jalretia.lib.switches.Service;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.openzal.zal.Domain;

public interface IKeyManager extends Service
{
  PrivateKey getPrivateKey(Domain domain);

  PublicKey getPublicKey(Domain domain);
}
