/*
 * Decides whether the From address requested for an outgoing message may be used by the given
 * account, and which rewrite applies to it. check() runs an ordered chain of tests and returns the
 * code of the first that matches, or FALLBACK. The tests cover the account's own name and aliases
 * (with domain-alias expansion), sendAs grants on another account, sendAsDistList grants on a
 * distribution list, allow-any-from, and the allowed-from list. getAction maps that code to an
 * Action whose exec builds the From to send, mostly by taking the display name, and sometimes the
 * address, from a matching identity of the account. A checker is built for one account and address
 * through the assisted factory, and check and the actions share its provisioning and
 * default-address helpers.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.ZxPair;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.openzal.zal.ACE;
import org.openzal.zal.Account;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Domain;
import org.openzal.zal.GrantedBy;
import org.openzal.zal.Grants;
import org.openzal.zal.Identity;
import org.openzal.zal.Provisioning;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.RightConstants;
import org.openzal.zal.Targetby;
import org.openzal.zal.exceptions.ZimbraException;

public class FromAllowedChecker {

  /**
   * Each code check can return is a key of actionMap, so getAction never yields null for a result
   * of check.
   */
  public static final int FALLBACK                                                             = 0;
  static final int ACCOUNT_MATCH                                                               = 1;
  static final int ALIAS_X_DOMAIN_ALIAS_MATCH                                                  = 2;
  static final int SEND_AS                                                                     = 3;
  static final int SEND_AS_X_DOMAIN_ALIAS                                                      = 4;
  static final int SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER                      = 5;
  static final int SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS       = 6;
  static final int SEND_AS_DIST_LIST                                                           = 7;
  static final int SEND_AS_DIST_LIST_X_DOMAIN_ALIAS                                            = 8;
  static final int SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER            = 9;
  static final int SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS = 10;
  static final int ALLOW_ANY_FROM_ADDRESS                                                      = 11;
  static final int ALLOWFROMADDRESS                                                            = 12;

  private final Provisioning mProvisioning;
  private final Account mAccount;
  private final InternetAddress mFrom;
  private final DefaultForAccountGetter mDefaultForAccountGetter;
  /**
   * Anonymous HashMap subclass filled by an instance initializer, one map per checker. The actions
   * are inner classes that read mProvisioning and mDefaultForAccountGetter only when exec runs, so
   * building them before the constructor assigns those fields does no harm.
   */
  private final Map<Integer, Action> actionMap = new HashMap<Integer, Action>(){{
    put(ACCOUNT_MATCH, new GetIdentityAction());
    put(ALIAS_X_DOMAIN_ALIAS_MATCH, new GetIdentityOfAliasAction());
    put(SEND_AS, new GetIdentityWithGetDefaultForAccountAction());
    put(SEND_AS_X_DOMAIN_ALIAS, new GetIdentityOnlyPersonalAction());
    put(SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER, new GetIdentityAction());
    put(SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS, new GetIdentityAction());
    put(SEND_AS_DIST_LIST, new GetIdentityAction());
    put(SEND_AS_DIST_LIST_X_DOMAIN_ALIAS, new GetIdentityOnlyPersonalAction());
    put(SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER, new GetIdentityAction());
    put(SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS, new GetIdentityAction());
    put(ALLOW_ANY_FROM_ADDRESS, new AllowAnyFromAction());
    put(ALLOWFROMADDRESS, new AllowFromAddressAction());
    put(FALLBACK, new FallbackAction());
  }};

  /**
   * Uses the From address itself as the identity key and copies both display name and address from
   * the matching identity; with no match and no default, exec returns an unchanged clone of from.
   */
  class GetIdentityAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {

      return getIdentity(from.getAddress(), from, account, false);
    }
  }

  class GetIdentityOfAliasAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {

      if(isAnAliasOf(from, account)) {
        return getIdentity(from.getAddress(), from, account, false);
      } else {
        String mainAlias = getMainAliasAddress(from.getAddress());
        return getIdentity(mainAlias, from, account, true);
      }
    }
  }

  /**
   * The target account's default From is passed as a fallback, so when the sending account has no
   * identity for that address the message goes out with the target's default From instead of the
   * raw header.
   */
  class GetIdentityWithGetDefaultForAccountAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      Account accountByNameOrId = mProvisioning.getAccountByName(from.getAddress());

      return getIdentity(from.getAddress(),from, account, false,
          mDefaultForAccountGetter.getDefaultForAccount(accountByNameOrId));
    }
  }

  /**
   * Keeps the requested address and only takes the display name from a matching identity.
   */
  class GetIdentityOnlyPersonalAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {

      return getIdentity(from.getAddress(), from, account, true);
    }
  }

  /**
   * An address that belongs to a known account is replaced by that account's default From; any
   * other address is returned as the same object, unmodified.
   */
  class AllowAnyFromAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      Account accountByNameOrId = mProvisioning.getAccountByName(from.getAddress());

      if(accountByNameOrId != null)
        return mDefaultForAccountGetter.getDefaultForAccount(accountByNameOrId);
      else
        return from;
    }
  }

  /**
   * Like the sendAs action, but an address with no account behind it is returned unmodified
   * instead of being looked up as an identity.
   */
  class AllowFromAddressAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      Account accountByNameOrId = mProvisioning.getAccountByName(from.getAddress());

      if(accountByNameOrId != null)
        return getIdentity(from.getAddress(), from, account, false,
            mDefaultForAccountGetter.getDefaultForAccount(accountByNameOrId));
      else
        return from;
    }
  }

  /**
   * Discards the requested address and uses the sending account's own default From.
   */
  class FallbackAction implements Action {
    @Override
    public InternetAddress exec(InternetAddress from, Account account) {
      return mDefaultForAccountGetter.getDefaultForAccount(account);
    }
  }

  /**
   * Account and from come from FromAllowedCheckerFactory.create; the other two arguments are
   * injected.
   */
  @Inject
  public FromAllowedChecker(
      Provisioning provisioning,
      @Assisted Account account,
      @Assisted @Nonnull InternetAddress from,
      DefaultForAccountGetter defaultForAccountGetter
  ) {
    mDefaultForAccountGetter = defaultForAccountGetter;
    mProvisioning = provisioning;
    mAccount = account;
    mFrom = from;
  }

  /**
   * Returns null for a code that is not a key of actionMap.
   */
  public Action getAction(int allowed_case) {
    return actionMap.get(allowed_case);
  }

  /**
   * Order matters: the first passing test wins, so an address that is both the account's own and
   * covered by a grant is reported as ACCOUNT_MATCH. Tests that need accountByNameOrId or
   * distributionList are skipped when that lookup is null.
   */
  public int check() {
    String name = mAccount.getName();
    String address = mFrom.getAddress();
    // The distribution list is looked up only when no account has this address, so at most one of
    // the two targets is ever set.
    Account accountByNameOrId = mProvisioning.getAccountByName(mFrom.getAddress());
    DistributionList distributionList = null;

    if(accountByNameOrId == null) {
      distributionList = mProvisioning.getDistributionListByName(address);
    }

    // The cast requires the injected Provisioning to be a ProvisioningImp; any other
    // implementation makes this line throw ClassCastException. The expansion lists the account
    // name under each of its domain aliases.
    if(((ProvisioningImp)mProvisioning).getWithDomainAliasesExpansion(mAccount.getName())
            .contains(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + mFrom.getAddress() + " is allowed as match Account " + name);
      return  ACCOUNT_MATCH;
    }

    if(mAccount.getAllAddressesIncludeDomainAliases(mProvisioning).contains(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + mFrom.getAddress()
              + " is allowed as match alias or alias/domainalias of Account "
              + mAccount.getName());
      return  ALIAS_X_DOMAIN_ALIAS_MATCH;
    }

    // Only an exact match on the target's primary name gives SEND_AS; other forms of the address
    // fall through to the tests below.
    if(accountByNameOrId != null
        && hasSendAsRight(accountByNameOrId, mAccount)
        && accountByNameOrId.getName().equals(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as " + name
              + " has sendAs right on target Account " + accountByNameOrId.getName());
      return  SEND_AS;
    }

    if(accountByNameOrId != null
        && hasSendAsRight(accountByNameOrId, mAccount)
        && ((ProvisioningImp)mProvisioning).getWithDomainAliasesExpansion(accountByNameOrId.getName())
          .contains(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as "  + name
              + " has sendAs right on target Account " + accountByNameOrId.getName()
              + "(domain is a domain alias)");
      return  SEND_AS_X_DOMAIN_ALIAS;
    }

    // An alias of the target counts only if that alias is also listed in the target's
    // zimbraPrefAllowAddressForDelegatedSender attribute.
    if(accountByNameOrId != null
        && hasSendAsRight(accountByNameOrId, mAccount)
        && accountByNameOrId.getAliases().contains(mFrom.getAddress())
        && isInZimbraPrefAllowAddressForDelegatedSender(mFrom.getAddress(), accountByNameOrId)
        ) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as is an alias of account "
              + accountByNameOrId.getName() + " on which " + name
              + " has sendAs right and is in ZimbraPrefAllowAddressForDelegatedSender attribute");
      return  SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER;
    }

    if(accountByNameOrId != null
        && hasSendAsRight(accountByNameOrId, mAccount)
        && isDomainAliasOfAnAccountAlias(mFrom.getAddress(), accountByNameOrId).first()
        && isInZimbraPrefAllowAddressForDelegatedSender(
            isDomainAliasOfAnAccountAlias(mFrom.getAddress(), accountByNameOrId).second(),
            accountByNameOrId)
        ) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address
              + " is allowed as is a domain alias of an alias of account "
              + accountByNameOrId.getName() + " on which " + name
              + " has sendAs right and is in ZimbraPrefAllowAddressForDelegatedSender attribute (domain is a domain alias)");
      return  SEND_AS_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS;
    }


    // These four tests mirror the account sendAs tests, using the sendAsDistList right on the
    // distribution list.
    if(distributionList != null
        && hasSendAsDistListRight(distributionList, mAccount)
        && distributionList.getName().equals(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as " + name
              + " has sendAsDistList right on target distributionList "
              + distributionList.getName());
      return  SEND_AS_DIST_LIST;
    }

    if(distributionList != null
        && hasSendAsDistListRight(distributionList, mAccount)
        && ((ProvisioningImp)mProvisioning).getWithDomainAliasesExpansion(distributionList.getName())
            .contains(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as " + name
              + " has sendAsDistList right on target distributionList "
              + distributionList.getName() + "(domain is a domain alias)");
      return  SEND_AS_DIST_LIST_X_DOMAIN_ALIAS;
    }

    if(distributionList != null
        && hasSendAsDistListRight(distributionList, mAccount)
        && distributionList.getAliases().contains(mFrom.getAddress())
        && isInZimbraPrefAllowAddressForDelegatedSender(mFrom.getAddress(), distributionList)
        ) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as is an alias of distributionList "
              + distributionList.getName() + " on which " + name
              + " has sendAsDistList right and is in ZimbraPrefAllowAddressForDelegatedSender attribute");
      return  SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER;
    }

    if(distributionList != null
        && hasSendAsDistListRight(distributionList, mAccount)
        && isDomainAliasOfADistListAlias(mFrom.getAddress(), distributionList).first()
        && isInZimbraPrefAllowAddressForDelegatedSender(
            isDomainAliasOfADistListAlias(mFrom.getAddress(), distributionList).second(),
            distributionList)
        ) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address
              + " is allowed as is a domain alias of an alias of distributionList "
              + distributionList.getName() + " on which " + name
              + " has sendAsDistList right and is in ZimbraPrefAllowAddressForDelegatedSender attribute (domain is a domain alias)");
      return  SEND_AS_DIST_LIST_ALIAS_ZIMBRAPREFALLOWADDRESSFORDELEGATEDSENDER_X_DOMAIN_ALIAS;
    }

    // Allow-any-from still requires the address to pass InternetAddress.validate.
    if(mAccount.isAllowAnyFromAddress()
        && isValidFrom(mFrom)) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as " + name
              + " Allow Any From Address");
      return  ALLOW_ANY_FROM_ADDRESS;
    }

    if(mAccount.getAllowFromAddress().contains(mFrom.getAddress())) {
      ZELog.mobile.info(
          "FormHeaderMimeFixer: " + address + " is allowed as " + name
              + " Allow From Address " + address);
      return  ALLOWFROMADDRESS;
    }

    // Nothing matched; the FallbackAction discards the requested address.
    return FALLBACK;
  }

  /**
   * Exact membership test against the account's mail aliases only.
   */
  private boolean isAnAliasOf(InternetAddress from, Account account) {
    return account.getMailAlias().contains(from.getAddress());
  }

  /**
   * User grants for the grantee are checked first, then group grants, then domain grants; a later
   * kind is consulted only when the earlier one yields no matching ACE. For an ACE, a null
   * modifier or '+' allows; any other modifier denies. A missing grants object or no matching ACE
   * gives false.
   */
  private boolean hasSendAsRight(@Nonnull Account target, @Nonnull Account grantee) {
    Grants grants;
    try {
      // A ZimbraException from the grants lookup is logged and treated as no right.
      grants = mProvisioning.getGrants("account", Targetby.id, target.getId(), null, null,
          null, true);
    } catch(ZimbraException exception) {
      ZELog.mobile.err("fails getGrants on target " + target.getName() + " for grantee " + grantee
          .getName());
      return false;
    }

    if(grants != null) {
      Set<ACE> acEs = grants.getACEs();

      // User ACEs match on the grantee's account name.
      Set<ACE> usrGranteeTypeAces = acEs.stream()
          .filter(ace ->
              "usr".equals(ace.granteeType())
                  && RightConstants.RT_sendAs.equals(ace.right())
                  && grantee.getName().equals(ace.granteeName()))
          .collect(Collectors.toSet());

      if(!usrGranteeTypeAces.isEmpty()) {
        // Only the first ACE the set's iterator yields decides the user case.
        Iterator<ACE> iterator = usrGranteeTypeAces.iterator();
        if(iterator.hasNext()) {
          ACE next = iterator.next();
          if(next.modifier() == null)
            return true;
          char modifier = next.modifier().getModifier();
          // The pattern matches exactly one '+' character, so '-' or any other modifier returns
          // false.
          return Character.toString(modifier).matches("\\+");
        }
      } else {
        // A group ACE counts when the grantee is among all members of its distribution list, found
        // by name or, if the ACE has no name, by id.
        Set<ACE> grpGranteeTypeAces = acEs.stream()
            .filter(ace -> {
              DistributionList distributionList = null;
              if (ace.granteeType().equals("grp") && ace.right().equals(RightConstants.RT_sendAs)) {
                if (Objects.nonNull(ace.granteeName())) {
                  distributionList = mProvisioning.getDistributionListByName(ace.granteeName());
                } else {
                  distributionList = mProvisioning.getDistributionListById(ace.granteeId());
                }
              }

              if (Objects.nonNull(distributionList)) {
                return distributionList.getAllMembersSet().contains(grantee.getName());
              }

              return false;
            })
            .collect(Collectors.toSet());

        if(!grpGranteeTypeAces.isEmpty()) {
          // Every matching group ACE must allow; the loop stops at the first with a non-'+'
          // modifier. Example: one ACE with no modifier and one with '-' gives false.
          boolean result = true;

          for(Iterator<ACE> iterator = grpGranteeTypeAces.iterator(); iterator.hasNext() && result;) {
            ACE next = iterator.next();
            if(next.modifier() == null)
              result = true;
            else {
              char modifier = next.modifier().getModifier();
              result = Character.toString(modifier).matches("\\+");
            }
          }

          return result;
        } else {
          // Domain ACEs match on the grantee's domain name; as in the user case, only the first
          // one the iterator yields is examined.
          Set<ACE> domGranteeTypeAces = acEs.stream()
              .filter(ace -> ace.granteeType().equals("dom")
                  && ace.right().equals(RightConstants.RT_sendAs)
                  && grantee.getDomainName().equals(ace.granteeName()))
              .collect(Collectors.toSet());

          if(!domGranteeTypeAces.isEmpty()) {
            Iterator<ACE> iterator = domGranteeTypeAces.iterator();
            if(iterator.hasNext()) {
              ACE next = iterator.next();
              if(next.modifier() == null)
                return true;
              char modifier = next.modifier().getModifier();
              return Character.toString(modifier).matches("\\+");
            }
          }
        }
      }
    }

    return false;
  }

  private InternetAddress getIdentity(String lookingForThat, InternetAddress from, Account account, boolean onlyPersonal) {
    return getIdentity(lookingForThat, from, account, onlyPersonal, null);
  }


  /**
   * An identity matches only when its preferred From address equals the given address and it also
   * has a display name attribute; a null address never matches.
   */
  private static boolean identityHasTheSameAddress(String address, Identity identity) {
    Map<String, Object> identityAttrs = identity.getAttrs(false);

    return identityAttrs.containsKey(ProvisioningImp.A_zimbraPrefFromAddress) &&
        identityAttrs.get(ProvisioningImp.A_zimbraPrefFromAddress).equals(address) &&
        identityAttrs.containsKey(ProvisioningImp.A_zimbraPrefFromDisplay);
  }

  /**
   * Changes the passed address in place. If setPersonal throws UnsupportedEncodingException it is
   * logged and the address part is left untouched.
   */
  private static void setFrom(InternetAddress address, Identity identity, boolean onlyPersonal) {
    try {
      address.setPersonal(identity.getFriendlyEmailAddress().getPersonal());
      if (!onlyPersonal)
        address.setAddress(identity.getFriendlyEmailAddress().getAddress());
    } catch (UnsupportedEncodingException e) {
      ZELog.mobile.warn(ZEUtils.exceptionToString(e));
    }
  }

  /**
   * Works on a clone of from so the caller's object is not altered. The default identity is tried
   * first, then the first matching identity from getAllIdentities. With no match, defaultFrom is
   * returned when given, otherwise the unchanged clone.
   */
  private static InternetAddress getIdentity(String lookingForThat, InternetAddress from, Account account, boolean onlyPersonal, InternetAddress defaultFrom) {
    InternetAddress address = (InternetAddress) from.clone();

    Identity defaultIdentity = account.getDefaultIdentity();
    if (identityHasTheSameAddress(lookingForThat, defaultIdentity)) {
      setFrom(address, defaultIdentity, onlyPersonal);
    } else {
      Optional<Identity> first = account.getAllIdentities()
          .stream()
          .filter(identity -> identityHasTheSameAddress(lookingForThat, identity))
          .findFirst();

      if (!first.isPresent() && Objects.nonNull(defaultFrom))
        address = defaultFrom;
      else if (first.isPresent())
        setFrom(address, first.get(), onlyPersonal);
    }
    return address;
  }

  /**
   * Exact membership in the multi-valued zimbraPrefAllowAddressForDelegatedSender attribute of an
   * account or distribution list.
   */
  private boolean isInZimbraPrefAllowAddressForDelegatedSender(String address, org.openzal.zal.Entry entry) {
    Collection<String> zimbraPrefAllowAddressForDelegatedSender = entry
        .getMultiAttrSet("zimbraPrefAllowAddressForDelegatedSender");
    return zimbraPrefAllowAddressForDelegatedSender.contains(address);
  }

  private ZxPair<Boolean, String> isDomainAliasOfAnAccountAlias(String lookingFor, Account inThat) {
    Collection<String> aliases = inThat.getAliases();
    return isDomainAliasOfAnAlias(aliases, lookingFor);
  }

  /**
   * Returns (true, alias) for the first alias whose domain-alias expansion contains lookingFor,
   * and (false, null) when none does, including when aliases is empty.
   */
  private ZxPair<Boolean, String> isDomainAliasOfAnAlias(Collection<String> aliases, String lookingFor) {
    for(String alias : aliases) {
      Collection<String> aliasesExpansion = ((ProvisioningImp)mProvisioning).getWithDomainAliasesExpansion(alias);
      for(String exp : aliasesExpansion) {
        if (exp.equals(lookingFor))
          return new ZxPair<>(true, alias);
      }
    }
    return new ZxPair<>(false, null);
  }

  /**
   * Any allowing sendAsDistList grant that getGrants returns for this user is enough, unless one
   * of the returned sendAsDistList grants carries the deny modifier '-'.
   */
  private boolean hasSendAsDistListRight(@Nonnull DistributionList target, @Nonnull Account grantee) {
    // The query is narrowed to the user grantee by id; a null result or no sendAsDistList ACE ends
    // in the false below.
    Grants grants = mProvisioning.getGrants("dl", Targetby.id, target.getId(), "usr", GrantedBy.id, grantee.getId(), true);

    if(Objects.nonNull(grants)) {
      boolean granted = false;
      for (ACE ace : grants.getACEs()) {
        if (ace.right().equals(RightConstants.RT_sendAsDistList)) {
          if (ace.modifier() != null && ace.modifier().getModifier() == '-') {
            ZELog.mobile.debug(grantee.getName() + " is denied right " + ace.right()
                + " on " + ace.targetName() + " VIA " + ace.granteeType() + " " + ace.granteeName());
            return false;
          }
          ZELog.mobile.debug(grantee.getName() + " has right " + ace.right()
              + " on " + ace.targetName() + " VIA " + ace.granteeType() + " " + ace.granteeName());
          granted = true;
        }
      }
      if (granted)
        return true;
    }

    ZELog.mobile.debug(grantee.getName()
        + " hasn't right " + RightConstants.RT_sendAsDistList + " on " + target.getName());
    return false;
  }

  private ZxPair<Boolean, String> isDomainAliasOfADistListAlias(String lookingFor, DistributionList inThat) {
    Collection<String> aliases = inThat.getAliases();
    return isDomainAliasOfAnAlias(aliases, lookingFor);
  }

  /**
   * Syntax check only; a validation failure is reported as false.
   */
  private boolean isValidFrom(InternetAddress fromAddress) {
    try {
      fromAddress.validate();
      return true;
    } catch (AddressException e) {
      return false;
    }
  }

  /**
   * The address must contain exactly one '@', otherwise null is returned. The local part is kept
   * and the domain is replaced by the name of the domain it is an alias of; an unknown domain also
   * gives null.
   */
  private String getMainAliasAddress(String address) {
    String result = null;
    String[] parts = address.split("@");
    if(parts.length == 2) {
      String aliasName = parts[0];
      String domainName = parts[1];

      Domain domain = mProvisioning.getDomainByName(domainName);
      if (domain != null) {
        String domainAliasTargetId = domain.getDomainAliasTargetId();
        Domain mainDomain = mProvisioning.assertDomainById(domainAliasTargetId);
        result = aliasName + "@" + mainDomain.getName();
      }
    }

    return result;
  }

  /**
   * Builds the From to send from the requested address and the sending account.
   */
  public interface Action {
    InternetAddress exec(InternetAddress from, Account account);
  }

  /**
   * Guice assisted-injection factory: callers pass account and from, and the remaining constructor
   * arguments are injected.
   */
  public interface FromAllowedCheckerFactory {
    FromAllowedChecker create(@Assisted Account account, @Assisted @Nonnull InternetAddress from);
  }

}
