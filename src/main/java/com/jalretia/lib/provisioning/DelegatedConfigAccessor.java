package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Container;
import com.jalretia.modules.config.ClusterServiceAccessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Finds the delegated configurations kept in the cluster store. A delegated configuration id is
 * the delegated admin's account id followed by the domain id, 36 characters each.
 */
@Singleton
public class DelegatedConfigAccessor
{
  private static final String sScope = "jalretia";
  private static final int sIdLength = 36;

  private final ClusterServiceAccessor mClusterServiceAccessor;

  @Inject
  public DelegatedConfigAccessor(ClusterServiceAccessor clusterServiceAccessor)
  {
    mClusterServiceAccessor = clusterServiceAccessor;
  }

  /**
   * Each delegated configuration id once, deleted entries left out.
   */
  public Set<String> getAllDelegConfig()
  {
    Set<String> ids = new LinkedHashSet<>();
    Iterator<Pair<String, Container>> entries = mClusterServiceAccessor.query(sScope, new AllDelegatedConfigPredicate(false));
    while (entries.hasNext())
    {
      ids.add(ObjectId.fromString(entries.next().getKey()).getId());
    }
    return ids;
  }

  public List<String> getDelegConfigListByAccount(String accountId)
  {
    List<String> configs = new ArrayList<>();
    for (String config : getAllDelegConfig())
    {
      if (extractAccountId(config).equals(accountId))
      {
        configs.add(config);
      }
    }
    return configs;
  }

  /**
   * Account ids of the admins delegated on the domain.
   */
  public List<String> getDelegAdminListOfDomain(String domainId)
  {
    List<String> admins = new ArrayList<>();
    for (String config : getAllDelegConfig())
    {
      if (extractDomainId(config).equals(domainId))
      {
        admins.add(extractAccountId(config));
      }
    }
    return admins;
  }

  /**
   * Ids of the domains the admin is delegated on.
   */
  public List<String> getAdministratedDomainsOfAdmin(String adminId)
  {
    List<String> domains = new ArrayList<>();
    for (String config : getDelegConfigListByAccount(adminId))
    {
      domains.add(extractDomainId(config));
    }
    return domains;
  }

  public String extractAccountId(String delegatedConfig)
  {
    return delegatedConfig.substring(0, sIdLength);
  }

  public String extractDomainId(String delegatedConfig)
  {
    return delegatedConfig.substring(sIdLength, 2 * sIdLength);
  }
}
