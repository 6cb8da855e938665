/*
 * Keeps backup accounts whose class-of-service id, read from their metadata, is in a given set,
 * and excludes the rest. A kept account is passed to the child filter, which makes the final
 * decision.
 */
package com.jalretia.lib.filters;

import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.modules.backup.v2.BackupAccount;
import com.jalretia.modules.backup.v2.Metadata;

import java.util.Set;

import org.openzal.zal.lib.Filter;

public class FilterAccountsInCos implements Filter<BackupAccount> {

  private final Set<String> mCosList;
  private Filter<BackupAccount> mChildFilter;

  public FilterAccountsInCos(Set<String> cosList) {
    mCosList = cosList;
    mChildFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(BackupAccount itemInfo) {
    Metadata metadata = itemInfo.getMetadata();
    Optional<String> cosIdFromMetadata = ZEUtils.getCOSIdFromMetadata(metadata);

    // For the set {"c1"}: an account with COS "c1" gives false and goes to the child; "c2" or no
    // COS id in the metadata gives true and is excluded.
    boolean result = !cosIdFromMetadata.hasValue() || !mCosList.contains(cosIdFromMetadata.get());
    if (!result) {
      return mChildFilter.filterOut(itemInfo);
    }
    return true;

  }

  @Override
  public void setChildFilter(Filter<BackupAccount> filter) {
    mChildFilter = filter;
  }
}
