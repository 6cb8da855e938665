/*
 * Reads and stores dated quota snapshots, and computes fresh usage figures from mail servers and
 * provisioning. A single data source, created in the constructor, serves both reading the history
 * and appending to it. computeUserQuotaUsage collects raw per-account usage from every listed
 * server. computeQuotaUsageData groups those entries by the domain part of each account name into
 * DomainData totals, resolving each domain once. computeDomainData aggregates a single domain
 * instead, looking up every account through provisioning.
 */
package com.jalretia.modules.admin.quotausage;

import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.modules.admin.UserQuotaUsage;
import com.jalretia.modules.admin.ZxAdminUtils;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Domain;
import org.openzal.zal.Provisioning;
import org.openzal.zal.QuotaUsage;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.soap.RemoteSoapProvisioning;

public class QuotaUsageDataHandler {
  private final QuotaUsageDataSource mDataSource;
  private final Provisioning mProvisioning;

  public QuotaUsageDataHandler(QUDataSourceFactory dataSourceFactory, Provisioning provisioning) {
    // The data source is created once and reused by every read and append on this handler.
    this.mDataSource = dataSourceFactory.createDataSource();
    this.mProvisioning = provisioning;
  }

  public Map<Date, QuotaUsageData> readUserQuotaUsageAndDomainData() throws IOException, VfsError {
    Map<Date, QuotaUsageData> dataMap = new HashMap<Date, QuotaUsageData>();

    try {
      // initialize sits inside the try block, so close runs even if initialization fails.
      mDataSource.initialize();

      while (true) {
        ZxPair<Date, QuotaUsageData> res;
        try
        {
          res = mDataSource.getNextQuotaUsageData();
        }
        catch (EOFException e)
        {
          // end of data
          break;
        }
        // Entries with the same date overwrite each other, so only the last one read is kept.
        dataMap.put(res.first(), res.second());
      }
    }
    finally
    {
      mDataSource.close();
    }

    return dataMap;
  }

  public QuotaUsageData readLastUserQuotaUsageAndDomainDataFromFile() throws IOException, VfsError {
    Map<Date, QuotaUsageData> map = readUserQuotaUsageAndDomainData();
    Date lastDay = null;

    for (Date day : map.keySet()) {
      // Keeps the latest date seen. If the source holds no entries, lastDay stays null and the
      // method returns null.
      if ((lastDay == null) || (day.after(lastDay))) {
        lastDay = day;
      }
    }

    return lastDay == null ? null : map.get(lastDay);
  }

  public void appendUserQuotaUsageToFile(Date day, QuotaUsageData quotaUsageData) throws IOException, VfsError {
    // Appending does not call initialize or close itself; it relies on the data source handling
    // that.
    mDataSource.appendUserQuotaUsage(day, quotaUsageData);
  }

  public List<UserQuotaUsage> computeUserQuotaUsage(String[] serverList) throws ZimbraException {
    List<UserQuotaUsage> userQuotaUsageList = new ArrayList<UserQuotaUsage>();

    List<QuotaUsage> quotaUsageList = new ArrayList<QuotaUsage>();
    for (String server : serverList) {
      try {
        // Failure on any one server aborts the whole computation as an unchecked exception, and
        // usage already gathered is discarded.
        quotaUsageList.addAll(RemoteSoapProvisioning.getQuotaUsage(server));
      } catch (ZimbraException e) {
        throw new RuntimeException(e);
      }
    }

    for (QuotaUsage qu : quotaUsageList) {
      userQuotaUsageList.add(new UserQuotaUsage(qu));
    }

    return userQuotaUsageList;
  }

  public DomainData computeDomainData(String domainName, List<UserQuotaUsage> quotaUsageList) throws ZimbraException {
    Domain domain = ZEUtils.getDomainByNameOrId(mProvisioning, domainName);
    // An unresolvable domain name yields null instead of empty totals.
    if (domain == null)
      return null;
    else
      return computeDomainData(domain, quotaUsageList);
  }

  public DomainData computeDomainData(Domain domain, List<UserQuotaUsage> quotaUsageList) throws ZimbraException {
    DomainData domainData = new DomainData();

    // The account total comes from provisioning, not from the entries in the list.
    domainData.totAccountsOnDomain = ZxAdminUtils.getNumAccountsOnDomain(domain, mProvisioning);
    domainData.totUsedSpaceOnDomain = 0;

    String domainId = domain.getId();

    // A domain with no id leaves all totals at zero, but still gets its maximum account count set.
    if (domainId != null) {
      for (UserQuotaUsage quotaUsage : quotaUsageList) {
        // Every entry triggers an account lookup. Entries belonging to other domains are skipped.
        Account account = ZEUtils.getAccountByNameOrId(mProvisioning, quotaUsage.getId());
        if (!domainId.equals(account.getDomainId())) {
          continue;
        }

        // System resources are checked first, so an account flagged as both is counted only as a
        // system resource.
        if (account.isIsSystemResource())
          domainData.systemResources++;
        else if (account.isCalendarResource())
            domainData.calendarResources++;

        // A limit of 0 marks unlimited space. Such accounts add to the unlimited count but nothing
        // to available space.
        long quota = quotaUsage.getLimit();
        if (quota == 0) {
          domainData.totAccountsWithUnlimitedSpace++;
        }
        else {
          long domainQuota = domain.getMailDomainQuota();
          // A positive domain quota caps each account's share. With a domain quota of 5 GB and an
          // account limit of 10 GB, 5 GB is added. With a domain quota of 0, the full 10 GB is
          // added.
          if ((domainQuota > 0) && (domainQuota < quota)) {
            domainData.totAvailableSpaceOnDomain += domainQuota;
          }
          else
            domainData.totAvailableSpaceOnDomain += quota;
        }

        // Space used by unlimited accounts is also tallied on its own, while still being included
        // in the overall total below.
        if (quota == 0)
          domainData.totUsedSpaceOnDomainByUnlimitedUsers += quotaUsage.getUsed();

        domainData.totUsedSpaceOnDomain += quotaUsage.getUsed();
      }
    }

    domainData.maxAccountsOnDomain = domain.getDomainMaxAccounts();

    return domainData;
  }

  /**
   * Uses the same per-account rules as computeDomainData, but in one pass. Resource flags are read
   * from the usage entries and accounts are counted from the list, so no provisioning lookup is
   * made per account.
   */
  public QuotaUsageData computeQuotaUsageData(List<UserQuotaUsage> quotaUsageList) {
    Map<String, ZxPair<Domain, DomainData>> domainDataMap = new HashMap<String, ZxPair<Domain, DomainData>>();

    for (UserQuotaUsage quotaUsage : quotaUsageList) {
      String domainName = ZEUtils.getDomainFromAccountName(quotaUsage.mName);

      // Names with no domain part are logged and skipped. They remain in the returned list but
      // count toward no domain.
      if (domainName.isEmpty()) {
        ZELog.core.info(String.format("Cannot obtain domain from account %s", quotaUsage.mName));
        continue;
      }

      Domain domain;
      DomainData domainData;

      // The first entry for a domain resolves it and caches the pair. A lookup failure skips only
      // that entry, so a later entry of the same domain retries the lookup.
      if (!domainDataMap.containsKey(domainName)) {
        try {
          domain = mProvisioning.assertDomainByName(domainName);

          domainData = new DomainData();
          domainData.totUsedSpaceOnDomain = 0;
          domainData.maxAccountsOnDomain = domain.getDomainMaxAccounts();
        } catch (ZimbraException e) {
          ZELog.core.info(String.format("Cannot retrieve quota usage data from account %s", quotaUsage.mName));
          ZELog.core.info(ZEUtils.exceptionToString(e));
          continue;
        }

        domainDataMap.put(domainName, new ZxPair<Domain, DomainData>(domain, domainData));
      }
      else {
        ZxPair<Domain, DomainData> data = domainDataMap.get(domainName);

        domain = data.first();
        domainData = data.second();
      }

      if (quotaUsage.mIsSystemResource)
        domainData.systemResources++;
      else if (quotaUsage.mIsCalendarResource)
        domainData.calendarResources++;

      long quota = quotaUsage.getLimit();
      if (quota == 0) {
        domainData.totAccountsWithUnlimitedSpace++;
      }
      else {
        long domainQuota = domain.getMailDomainQuota();
        if ((domainQuota > 0) && (domainQuota < quota)) {
          domainData.totAvailableSpaceOnDomain += domainQuota;
        }
        else
          domainData.totAvailableSpaceOnDomain += quota;
      }

      if (quota == 0)
        domainData.totUsedSpaceOnDomainByUnlimitedUsers += quotaUsage.getUsed();

      domainData.totUsedSpaceOnDomain += quotaUsage.getUsed();
      // Here the account total counts entries in the list, unlike the provisioning count used in
      // computeDomainData.
      domainData.totAccountsOnDomain++;
    }

    // The returned snapshot keeps the whole input list, including entries skipped during grouping.
    return QuotaUsageData.createFromPairMap(quotaUsageList, domainDataMap);
  }
}
