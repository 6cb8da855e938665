/*
 * Maps a config object to its ancestor at a requested level and uses that to decide whether one
 * attribute instance inherits another. Ancestors are found only for accounts, through Provisioning
 * lookups of the account's COS and domain, while global is reachable from anything. It is a Guice
 * singleton whose only state is the Provisioning handle.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.config.AttributeInstanceId;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;

@Singleton
public class ConfigHierarchyProvider
{

  private final Provisioning mProvisioning;

  @Inject
  public ConfigHierarchyProvider(final Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  public ObjectId getAncestorObjectId(
    final ObjectId objectId,
    final ConfigType parentType
  )
  {
    // Global is tested before the input's type, so any object resolves to the one global object.
    if(parentType.equals(ConfigType.global)) {
      return new ObjectId(ConfigType.global, "");
    }
    if (objectId.getConfigType().equals(parentType)) {
      return objectId;
    }
    // Only an account climbs to another level; a domain asked for its cos, for example, ends in a
    // RuntimeException.
    if (objectId.getConfigType().equals(ConfigType.account)) {
      return getAncestorObjectIdForAccount(objectId.getId(), parentType);
    }
    throw new RuntimeException();
  }

  private ObjectId getAncestorObjectIdForAccount(
    final String id,
    final ConfigType parentType
  )
  {
    if (parentType.equals(ConfigType.cos)) {
      return new ObjectId(
        ConfigType.cos,
        getCosIdParentForAccount(mProvisioning.assertAccountById(id))
      );
    }
    if (parentType.equals(ConfigType.domain)) {
      return new ObjectId(
        ConfigType.domain,
        getDomainIdParentForAccount(mProvisioning.assertAccountById(id))
      );
    }

    throw new RuntimeException();
  }

  private String getDomainIdParentForAccount(final Account account)
  {
    final String accountDomainId = account.getDomainId();
    // Any exception from the domain lookup is logged and, like a null id, ends in an unchecked
    // RuntimeException.
    try {
      final String domainId = mProvisioning.getDomainById(accountDomainId).getId();
      if (domainId != null) {
        return domainId;
      }
    } catch (final Exception e) {
      ZELog.core.info("Domain " + accountDomainId + " doesn't exists");
    }

    throw new RuntimeException();
  }

  private String getCosIdParentForAccount(final Account account)
  {
    String cosId = account.getCOSId();

    // Fall back to the domain default COS, then to the built-in default COS id
    if ( StringUtils.isEmpty(cosId) ||
      mProvisioning.getCosById(cosId) == null) {
      // A COS id that is unset, or set but no longer resolving, is replaced by the domain default
      // when that resolves, and otherwise by the fixed id below.
      final Domain domain = mProvisioning.assertDomainById(account.getDomainId());
      if (domain.getDomainDefaultCOSId() != null) {
        if (mProvisioning.getCosById(domain.getDomainDefaultCOSId()) == null) {
          cosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
        } else {
          cosId = domain.getDomainDefaultCOSId();
        }
      } else {
        cosId = "e00428a1-0c00-11d9-836a-000d93afea2a";
      }
    }
    return cosId;
  }

  /**
   * Check if the registered AttributeInstance inherits from the given AttributeInstance,
   * i.e. the given one is the same instance or belongs to one of its ancestors
   */
  public boolean isInherited(
    final AttributeInstanceId registeredAttributeInstanceId,
    final AttributeInstanceId attributeInstanceId
  )
  {
    final Attribute attribute = attributeInstanceId.getAttribute();

    if (attributeInstanceId.equals(registeredAttributeInstanceId)) {
      return true;
    }
    if (!attribute.equals(registeredAttributeInstanceId.getAttribute())) {
      return false;
    }
    // Walks the levels the attribute reads through for the registered object's type. For example,
    // a registered account instance inherits from a domain instance when domain is in that
    // hierarchy and the account's domain id equals the domain instance's id.
    final Iterator<ConfigType> attributeReaderHierarchy =
      attribute.getHierarchy(registeredAttributeInstanceId.getObjectId().getConfigType());

    while (attributeReaderHierarchy.hasNext()) {
      final ConfigType ancestor = attributeReaderHierarchy.next();

      if (getAncestorObjectId(registeredAttributeInstanceId.getObjectId(), ancestor).equals(attributeInstanceId.getObjectId())) {
        return true;
      }
    }
    return false;
  }
}
