/*
 * Removes account-limit entries that mention one Cos id from each domain it visits.
 * ZxAdminCosUtils passes it to Provisioning.visitAllDomains.
 */
package com.jalretia.modules.admin;

import com.tordara.jalretia.lib.log.ZELog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.exceptions.ZimbraException;

public class ZxRemoveObsoleteCosReferencesFromDomainVisitor implements SimpleVisitor<Domain> {

  private final String mCosIdToRemove;
  private final Provisioning mProvisioning;


  public ZxRemoveObsoleteCosReferencesFromDomainVisitor(Provisioning provisioning, String cosId) {
    mCosIdToRemove = cosId;
    mProvisioning = provisioning;
  }


  /**
   * Collects every zimbraDomainCOSMaxAccounts entry whose text contains the Cos id and writes back
   * the rest. With id c1 and entries c1:10 and c2:5, it writes only c2:5. Nothing is written when
   * no entry matches.
   */
  @Override
  public void visit(Domain domain) throws ZimbraException {

    try {
      Set<String> attrsToRemove;

      Set<String> newAttributes = domain.getMultiAttrSet(ProvisioningImp.A_zimbraDomainCOSMaxAccounts);
      attrsToRemove = new HashSet<String>();

      for (String attribute : newAttributes) {
        if (attribute.contains(mCosIdToRemove)) {
          attrsToRemove.add(attribute);
        }
      }

      if (attrsToRemove.isEmpty()) {
        return;
      }

      newAttributes.removeAll(attrsToRemove);

      Map<String, Object> attrs = new HashMap<String, Object>();
      attrs.put(ProvisioningImp.A_zimbraDomainCOSMaxAccounts, newAttributes);
      mProvisioning.modifyAttrs(domain, attrs);
    }
    catch (ZimbraException ex) {
      // Failures are logged for each domain and not rethrown, so the walk goes on to the next
      // domain.
      ZELog.admin.err("Unable to remove reference to cos " +
        mCosIdToRemove + " from domain " + domain.getName() + ". Error: " + ex.getMessage());
    }
  }
}
