/*
 * Revokes every granted right that ZxUserACEs.isUserRight does not accept, across all accounts,
 * all domains and the global target, while user rights stay. For each target the grants are read
 * and each non-user ACE is revoked with its own grantee type, grantee id, right and modifier.
 * cleanAll runs accounts first, then domains, then global.
 */
package com.jalretia.modules.admin.settings;

import com.google.inject.Inject;
import com.jalretia.modules.admin.ZxUserACEs;

import java.util.Set;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Grants;
import org.openzal.zal.Provisioning;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.Targetby;
import org.openzal.zal.provisioning.TargetType;

public class RightsCleaner
{

  private Provisioning mProvisioning;

  @Inject
  public RightsCleaner(Provisioning provisioning) {
    mProvisioning = provisioning;
  }

  public void cleanAllDomainRights() {

    mProvisioning.visitAllDomains(new SimpleVisitor<Domain>() {
      @Override
      public void visit(Domain domain) {
        // Grants set directly on this domain, looked up by its id.
        Grants specificDomainGrants = mProvisioning.getGrants(TargetType.domain, Targetby.id, domain.getId(), false);
        // A domain with no grants object is skipped.
        if (specificDomainGrants != null) {
          Set<ACE> acEs = specificDomainGrants.getACEs();
          if (!acEs.isEmpty()) {
            for (ACE ace : specificDomainGrants.getACEs()) {
              if (!ZxUserACEs.isUserRight(ace.right())) {
                // Revokes by the ACE's own grantee, right and modifier so exactly that grant is
                // removed.
                mProvisioning.revokeRight(TargetType.domain.getCode(), Targetby.id, domain.getId(),
                    ace.granteeType(), GrantedBy.id, ace.granteeId(), ace.right(), ace.modifier());
              }
            }
          }
        }
      }
    });
  }

  public void cleanAllAccountRights() {
    mProvisioning.visitAllAccounts(new SimpleVisitor<Account>() {
      @Override
      public void visit(Account account) {
        // Same per-target pass as for domains, applied to each account.
        Grants specificAccountGrants = mProvisioning.getGrants(TargetType.account, Targetby.id, account.getId(), false);
        if (specificAccountGrants != null) {

          Set<ACE> acEs = specificAccountGrants.getACEs();
          if (!acEs.isEmpty()) {
            for (ACE ace : specificAccountGrants.getACEs()) {
              if (!ZxUserACEs.isUserRight(ace.right())) {
                mProvisioning.revokeRight(TargetType.account.getCode(), Targetby.id, account.getId(),
                    ace.granteeType(), GrantedBy.id, ace.granteeId(), ace.right(), ace.modifier());
              }
            }
          }
        }
      }
    });

  }

  public void cleanAllGlobalRights() {

    // The global target has no id, so target-by and target name are passed as null.
    Grants specificGlobalGrants = mProvisioning.getGrants(TargetType.global, null, null, false);
    if (specificGlobalGrants != null) {
      Set<ACE> acEs = specificGlobalGrants.getACEs();
      if (!acEs.isEmpty()) {
        for (ACE ace : specificGlobalGrants.getACEs()) {
          if (!ZxUserACEs.isUserRight(ace.right())) {
            mProvisioning.revokeRight(TargetType.global.getCode(), null, null,
                ace.granteeType(), GrantedBy.id, ace.granteeId(), ace.right(), ace.modifier());
          }
        }
      }
    }

  }

  /**
   * Each pass reads its grants afresh, so the three can run in any order.
   */
  public void cleanAll() {
    cleanAllAccountRights();
    cleanAllDomainRights();
    cleanAllGlobalRights();
  }
}
