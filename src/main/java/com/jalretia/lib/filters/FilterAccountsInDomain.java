/*
 * Keeps backup accounts whose name, read from metadata, belongs to one of a set of domains, and
 * excludes the rest. A matching account is passed to the child filter for the final decision.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.Metadata;

import java.util.Set;

import org.openzal.zal.lib.Filter;

public class FilterAccountsInDomain implements Filter<BackupAccount> {

  private final Set<String> mDomainList;
  private Filter<BackupAccount> mChildFilter;

  public FilterAccountsInDomain(Set<String> domainList) {
    mDomainList = domainList;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo)
  {
    Metadata metadata = itemInfo.getMetadata();
    Optional<String> mail = ZEUtils.getAccountNameFromMetadata(metadata);

    if( mail.hasValue() )
    {
      // The first matching domain hands the item to the child; an empty domain set or an account
      // with no name in the metadata falls through to exclusion.
      for( String domain : mDomainList )
      {
        if( mail.get().endsWith( "@" + domain ) != true )
          continue;

        return mChildFilter.filterOut( itemInfo );
      }
    }

    return true;

  }

  @Override
  public void setChildFilter(Filter<BackupAccount> filter) {
    mChildFilter = filter;
  }
}
