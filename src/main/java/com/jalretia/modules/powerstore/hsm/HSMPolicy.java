/*
 * Parses one HSM policy string of the form "types:query" into item types, a query, and optional
 * key:value settings: policy_order, source, destination, accounts and domains. Parsing is done
 * entirely in the constructor, and isValid reports whether it succeeded. The matching methods
 * decide whether the policy covers an account or mailbox from its account and domain lists.
 * stripCustomPolicies gives back the query without the custom settings, for further parsing.
 * Policies sort by their order value.
 */
package com.jalretia.modules.powerstore.hsm;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzal.zal.Account;
import org.openzal.zal.MailItemType;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Provisioning;

public class HSMPolicy implements Comparable<HSMPolicy>
{
  /**
   * Type set used when the type part is exactly "all"; parseTypes hands out this array itself, not
   * a copy.
   */
  private final byte[] ALL_TYPES = {
    11, 16, 6,
    8, 5, 9,
    15, 14
  };

  private String mPolicyString;
  private byte[] mTypes;
  private String mQuery;
  private boolean mIsValid;
  private int mPolicyOrder;
  private Optional<String> mDestinationVolume;
  private List<String> mSourceVolumes;
  private Set<String> mAccounts;
  private Set<String> mDomains;

  /**
   * POLICY_PATTERN splits at the first colon. For "message:before:-30days source:1,2
   * destination:3", group 1 is "message" and group 2 is "before:-30days source:1,2 destination:3".
   * The other patterns are searched anywhere in the whole policy string.
   */
  private static final String POLICY_PATTERN = "([^:]+)\\s?:(.+)";
  private static final String POLICY_ORDER_PATTERN = "(policy_order):([0-9]+)";
  private static final String SOURCE_PATTERN = "(source):(([0-9]+,?)+)";
  private static final String DESTINATION_PATTERN = "(destination):([0-9]+)";
  private static final String ACCOUNTS_PATTERN = "(accounts):(([^\\s,]+,?)+)";
  private static final String DOMAINS_PATTERN = "(domains):(([^\\s,]+,?)+)";

  public HSMPolicy(String policyString)
  {
    mPolicyString = policyString;
    // Only a successful parseTypes sets the flag to true, and later steps may set it back to
    // false. Each later block runs only while the policy is still valid, so the fields of every
    // block after a failure stay null.
    mIsValid = false;

    Pattern policyPattern = Pattern.compile(POLICY_PATTERN);
    Matcher policyMatcher = policyPattern.matcher(policyString);
    if (policyMatcher.matches())
    {
      String policyTypes = policyMatcher.group(1).trim();
      mTypes = parseTypes(policyTypes);
      mQuery = policyMatcher.group(2);
    }

    if (mIsValid)
    {
      Pattern policyOrderRegexPattern = Pattern.compile(POLICY_ORDER_PATTERN);
      policyMatcher = policyOrderRegexPattern.matcher(policyString);
      // Without a policy_order setting the order is Integer.MAX_VALUE, so unordered policies sort
      // after every ordered one in compareTo.
      mPolicyOrder = Integer.MAX_VALUE;
      if (policyMatcher.find())
      {
        String order = policyMatcher.group(2);
        mPolicyOrder = parsePolicyOrder(order);
      }
    }

    if (mIsValid)
    {
      Pattern sourceVolumePattern = Pattern.compile(SOURCE_PATTERN);
      policyMatcher = sourceVolumePattern.matcher(policyString);
      mSourceVolumes = Collections.emptyList();
      if(policyMatcher.find())
      {
        String rawSourceVolumes = policyMatcher.group(2);
        // "source:1,2," yields ["1","2"] because split drops trailing empty strings; the list
        // comes from Arrays.asList and so has a fixed size.
        mSourceVolumes = Arrays.asList(rawSourceVolumes.split(","));
      }
    }

    if (mIsValid)
    {
      Pattern destinationVolumePattern = Pattern.compile(DESTINATION_PATTERN);
      policyMatcher = destinationVolumePattern.matcher(policyString);
      mDestinationVolume = Optional.empty();
      if(policyMatcher.find())
      {
        String rawDestinationVolume = policyMatcher.group(2);
        mDestinationVolume = Optional.of(rawDestinationVolume);
      }
    }

    if (mIsValid)
    {
      Pattern accountsPattern = Pattern.compile(ACCOUNTS_PATTERN);
      policyMatcher = accountsPattern.matcher(policyString);
      if(policyMatcher.find()) {
        String rawAccounts = policyMatcher.group(2);
        List<String> accounts = Arrays.asList(rawAccounts.split(","));
        mAccounts = new HashSet<>(accounts);
        // A single entry failing ZEUtils.validateEmail invalidates the whole policy. mAccounts
        // keeps the parsed set, but the domains block is then skipped.
        mAccounts
          .stream()
          .filter(email -> !ZEUtils.validateEmail(email))
          .findAny()
          .ifPresent(
            notValidEmail -> mIsValid = false
          );
      } else {
        mAccounts = Collections.emptySet();
      }
    }

    if (mIsValid)
    {
      Pattern domainsPattern = Pattern.compile(DOMAINS_PATTERN);
      policyMatcher = domainsPattern.matcher(policyString);
      if(policyMatcher.find())
      {
        String rawDomains = policyMatcher.group(2);
        List<String> domains = Arrays.asList(rawDomains.split(","));
        // Domain names are stored as written, with no validation, unlike account addresses.
        mDomains = new HashSet<>(domains);
      }
      else
      {
        mDomains = Collections.emptySet();
      }
    }
  }

  public boolean policyNotApplyToAccount(Account account, Provisioning provisioning)
  {
    try
    {
      // A policy with neither accounts nor domains covers every account.
      if (this.mDomains.isEmpty() && this.mAccounts.isEmpty())
      {
        return false;
      }
      // Any address of the account, domain aliases included, that appears in the accounts list is
      // enough. Otherwise the account's domain decides: with domains {d1} and no address match, an
      // account in d1 returns false (covered), and an account in d2 returns true.
      final Set<String> allAddresses = new HashSet<>(account.getAllAddressesIncludeDomainAliases(provisioning));
      allAddresses.retainAll(this.mAccounts);
      if (!allAddresses.isEmpty())
      {
        return false;
      }
      String accountDomain = provisioning.getDomain(account).getName();
      return !this.mDomains.contains(accountDomain);
    }
    catch (Exception e)
    {
      ZELog.powerstore.warn("Account " + account.getName() + " skipped due to exceptions in HSM policy evaluation:\n" + ZEUtils.exceptionToString(e));
      // An evaluation error is logged and excludes the account, leaning toward not moving its
      // blobs.
      return true;
    }
  }

  public boolean policyAppliesToAccount(Account account, Provisioning provisioning)
  {
    return !policyNotApplyToAccount(account, provisioning);
  }

  public boolean policyAppliesToMailbox(Mailbox mailbox, Provisioning provisioning)
  {
    try
    {
      boolean noPredicate = this.mDomains.isEmpty() && this.mAccounts.isEmpty();
      if (noPredicate)
      {
        return true;
      }
      // Unlike the account path, an exception here, for example from mailbox.getAccount, yields
      // false without logging.
      return policyAppliesToAccount(mailbox.getAccount(), provisioning);
    }
    catch (Exception error)
    {
      return false;
    }
  }

  public Set<String> getAccounts()
  {
    return mAccounts;
  }

  public Set<String> getDomains()
  {
    return mDomains;
  }

  public int getPolicyOrder() { return mPolicyOrder; }

  public List<String> getSourceVolumes()
  {
    return mSourceVolumes;
  }

  public Optional<String> getDestinationVolume()
  {
    return mDestinationVolume;
  }

  public List<Integer> getTypeList()
  {
    LinkedList<Integer> result = new LinkedList<>();
    for (byte value : getTypes())
    {
      result.add((int) value);
    }
    return result;
  }

  public byte[] getTypes()
  {
    return mTypes;
  }

  /**
   * Builds a fresh Integer list on each call and compares the widened byte value.
   */
  public boolean appliesToType(byte itemType)
  {
    return getTypeList().contains((int) itemType);
  }


  public String getQuery()
  {
    return mQuery;
  }

  private byte[] parseTypes(String policyTypes)
  {
    byte[] types;
    try
    {
      // The match is exact and case-sensitive: "All" goes to MailItemType.typeArrayFrom instead.
      if(policyTypes.equals("all"))
      {
        types = ALL_TYPES;
      }
      else
      {
        types = MailItemType.typeArrayFrom(policyTypes);
      }
    }
    catch (Exception ex)
    {
      ZELog.powerstore.err("Invalid HSM query string: " + mPolicyString);
      // Any parse failure returns an empty type array and leaves mIsValid false, which disables
      // every later parsing step.
      return new byte[0];
    }

    mIsValid = true;
    return types;
  }

  private int parsePolicyOrder(String policyOrderString)
  {
    try
    {
      int policyOrder = Integer.parseInt(policyOrderString);
      // Zero, negatives and values outside the int range all fall through to the warning:
      // "policy_order:0" gives -1 and invalidates the policy.
      if (policyOrder > 0)
      {
        return policyOrder;
      }
    }
    catch (NumberFormatException ignored) { }
    ZELog.powerstore.warn("Invalid policy order value " + policyOrderString);
    mIsValid = false;
    return -1;
  }

  public boolean isValid()
  {
    return mIsValid;
  }

  public String toString()
  {
    return mPolicyString;
  }

  @Override
  public int compareTo(HSMPolicy other)
  {
    return Integer.compare(getPolicyOrder(), other.getPolicyOrder());
  }

  public String stripCustomPolicies()
  {
    // Removes every custom setting from the query: "before:-30days source:1,2 destination:3"
    // becomes "before:-30days " plus leftover spaces, ready for HSMPolicyParser.
    return mQuery
      .replaceAll(HSMPolicy.POLICY_ORDER_PATTERN, "")
      .replaceAll(HSMPolicy.SOURCE_PATTERN, "")
      .replaceAll(HSMPolicy.DESTINATION_PATTERN, "")
      .replaceAll(HSMPolicy.ACCOUNTS_PATTERN, "")
      .replaceAll(HSMPolicy.DOMAINS_PATTERN, "");
  }
}
