/*
 * Gives a typed, account-level view of the configuration store. Each Account accessor builds an
 * ObjectId of type account from the account's id and passes it, with an attribute from the
 * injected AttributeList, to the ObjectId overloads inherited from Config. Most getters only unbox
 * or cast the stored value. A few add their own logic: excluding resources and system accounts
 * from chat, checking the TEAM module license, filtering ICE server entries, and converting stored
 * numbers and strings into Policy2FA, FeatureSyncStatus and ABQMode.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.InvalidValueForAttributeError;
import com.jalretia.lib.ModuleName;
import com.jalretia.lib.Optional;
import com.jalretia.lib.license.LicenseManager;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.auth.cli.policy.Policy2FA;
import com.jalretia.modules.chat.server.IceCandidateConfig;
import com.jalretia.modules.mobile.FeatureSyncStatus;
import com.jalretia.modules.mobile.abq.ABQMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openzal.zal.Account;

public class AccountConfig extends Config
{
  /**
   * Fixed type returned by getType and used to filter the attribute list.
   */
  private static final ConfigType sType = ConfigType.account;
  private AttributeList mAttributeList;
  private final LicenseManager mLicenseManager;

  @Inject
  public AccountConfig(
    final ConfigObjectAccessor configObjectAccessor,
    final AttributeList attributeList,
    final LicenseManager licenseManager
  )
  {
    super(configObjectAccessor);
    mLicenseManager = licenseManager;
    mAttributeList = attributeList;
  }

  @Override
  public ConfigType getType()
  {
    return sType;
  }

  @Override
  public List<Attribute> getAttributeList()
  {
    // Only attributes that mAttributeList files under the account type are returned; listOfType
    // does the filtering.
    return mAttributeList.listOfType(sType);
  }

  /**
   * This overload and the Account overloads through deleteAttribute all build the same key,
   * ObjectId(account, account.getId()), and call the ObjectId overload of the same name; T comes
   * from the caller's target type.
   */
  public <T> T getValueNotInherited(final Account account, final Attribute attribute)
  {
    return getValueNotInherited(new ObjectId(ConfigType.account, account.getId()), attribute);
  }

  public <T> T getValue(final Account account, final Attribute attribute)
  {
    return getValue(new ObjectId(ConfigType.account, account.getId()), attribute);
  }
  
  public Optional<Long> getTime(final Account account, final Attribute attribute)
  {
    return getTime(new ObjectId(ConfigType.account, account.getId()), attribute);
  }

  public <T> void setAttribute(
         final Account account,
         final Attribute attribute,
         final T value)
         throws InvalidValueForAttributeError
  {
    setAttribute(
      new ObjectId(ConfigType.account, account.getId()),
      attribute,
      value
    );
  }

  public void deleteAttribute(
    final Account account,
    final Attribute attribute
  ) throws InvalidValueForAttributeError
  {
    deleteAttribute(new ObjectId(ConfigType.account, account.getId()), attribute);
  }

  /**
   * The primitive boolean return unboxes the generic result, so this and the other boolean and
   * long getters below need the attribute to yield a non-null Boolean or Long.
   */
  public boolean isDebranded(final Account account)
  {
    return getValue(account, mAttributeList.debranded);
  }

  public boolean isHistoryEnabled(final Account account)
  {
    return getValue(account, mAttributeList.historyEnabled);
  }

  /**
   * External virtual accounts always get false whatever the attribute says; the value set directly
   * on the account is read only to log that enabling it there has no effect. Other accounts use
   * the same lookup as isHistoryEnabled.
   */
  public boolean isChatEmailHistoryEnabled(final Account account)
  {
    if (account.isIsExternalVirtualAccount())
    {
      final Boolean value = getValueNotInherited(account, mAttributeList.historyEnabled);
      if (value != null && value)
      {
        ZELog.chat.debug("chat historyEnabled attribute has no effect on external account");
      }
      return false;
    }
    return getValue(account, mAttributeList.historyEnabled);
  }

  public boolean isVideoChatEnabled(final Account account)
  {
    return getValue(account, mAttributeList.videoChatEnabled);
  }

  public long getDomainAdminMaxMailQuota(final Account account)
  {
    return getValue(account, mAttributeList.domainAdminMaxMailQuota);
  }

  public void setDomainAdminMaxMailQuota(final Account account, final Long value) throws InvalidValueForAttributeError
  {
    setAttribute(
            account,
            mAttributeList.domainAdminMaxMailQuota,
            value
    );
  }

  /**
   * Decided by account kind alone, with no attribute read: true unless the account is a calendar
   * resource, a system resource or a system account.
   */
  public boolean isGenericChatEnabled(final Account account)
  {
    if(!account.isCalendarResource() && !account.isIsSystemResource() && !account.isIsSystemAccount())
    {
      return true;
    }
    return false;
  }

  /**
   * The checks short-circuit in order: resource and system accounts return false before the
   * license is consulted, and teamChatEnabled is read only when the TEAM module is licensed.
   */
  public boolean isTeamChatEnabledAndLicensed(final Account account)
  {
    if(account.isCalendarResource() || account.isIsSystemResource() || account.isIsSystemAccount() ||
       !mLicenseManager.getLicense().isModuleLicensed(ModuleName.TEAM.getModuleName()) )
    {
      return false;
    }
    return getValue(account, mAttributeList.teamChatEnabled);
  }

  /**
   * Each stored Container becomes one IceCandidateConfig built from its url, username and
   * credential keys, with missing keys read as empty strings; entries with no url are dropped. For
   * example, {url: turn:a, username: u} and {username: v} give one config with url turn:a,
   * username u and an empty password.
   */
  public Set<IceCandidateConfig> getIceServerList(final Account account)
  {
    final Set<Container> containers = getValue(account, mAttributeList.teamChatIceServerList);
    final Set<IceCandidateConfig> iceCandidateConfigSet = new HashSet<>(containers.size());
    for (Container container : containers)
    {
      final String url = container.optString("url", "");
      final String username = container.optString("username", "");
      final String password = container.optString("credential", "");
      if(url.isEmpty())
      {
        continue;
      }
      iceCandidateConfigSet.add(new IceCandidateConfig(url, username, password));
    }
    return iceCandidateConfigSet;

  }

 	public long getDriveMaxFileSize(Account account) {
 		return getValue(account, mAttributeList.driveMaxFileSize);
 	}

 	public void setDriveMaxFileSize(Account account, long value) throws InvalidValueForAttributeError {
 		setAttribute(account, mAttributeList.driveMaxFileSize, value);
 	}

 	public boolean getSharePublicLinkEnabled(Account account) {
 		return getValue(account, mAttributeList.driveSharePublicLinkEnabled);
 	}

 	public void setSharePublicLinkEnabled(Account account, boolean value) throws InvalidValueForAttributeError {
 		setAttribute(account, mAttributeList.driveSharePublicLinkEnabled, value);
 	}

  public boolean isTeamChatCreateConversationEnabled(final Account account)
  {
    return getValue(account, mAttributeList.teamChatCreateConversationEnabled);
  }

  public boolean isTeamChatCreateGroupEnabled(final Account account)
  {
    return getValue(account, mAttributeList.teamChatCreateGroupEnabled);
  }

  public boolean isTeamChatCreateSpaceEnabled(final Account account)
  {
    return getValue(account, mAttributeList.teamChatCreateSpaceEnabled);
  }

  public boolean isTeamChatCreateInstantMeetingEnabled(final Account account)
  {
    return getValue(account, mAttributeList.teamChatCreateInstantMeetingEnabled);
  }

  public boolean isTeamChatShareFileEnabled(final Account account)
  {
    return getValue(account, mAttributeList.teamChatShareFileEnabled);
  }

  public boolean isFirebaseNotificationEnabled(final Account account)
  {
    return getValue(account, mAttributeList.firebaseNotifications);
  }

  public boolean getEnableSsoGroupsSync(final Account account) {
    return getValue(account, mAttributeList.ssoGroupsSyncEnabled);
  }

  public long getTeamDeleteMessageTimeLimit(Account account) {
    return getValue(account, mAttributeList.teamDeleteMessageTimeLimit);
  }

  public boolean canForwardMessages(final Account account) {
    return getValue(account, mAttributeList.teamCanForwardMessages);
  }

  public long getTeamEditMessageTimeLimit(Account account) {
    return getValue(account, mAttributeList.teamEditMessageTimeLimit);
  }

  public boolean canReplyToMessages(final Account account) {
    return getValue(account, mAttributeList.teamCanReplyToMessages);
  }

  /**
   * The caller chooses which Container-typed policy attribute is read; no attribute is fixed here.
   */
  public Container getPolicyForService(Account account, Attribute<Container> attributePolicy) {
    return getValue(account, attributePolicy);
  }

  /**
   * The policy is stored as a Long and narrowed to int before Policy2FA.fromValue maps it.
   * set2FAEnforceForWeb stores getValue() widened to Long, so the two round-trip.
   */
  public Policy2FA get2FAEnforceForWeb(Account account) {
    final int value = ((Long)getValue(account, mAttributeList.authWebEnforce2FA)).intValue();
    return Policy2FA.fromValue(value);
  }

  public void set2FAEnforceForWeb(Account account, Policy2FA policy2FAvalue) throws InvalidValueForAttributeError {
    setAttribute(account, mAttributeList.authWebEnforce2FA, Long.valueOf(policy2FAvalue.getValue()));
  }

  public long getTeamChatGroupLimit(Account account) {
    return getValue(account, mAttributeList.teamChatGroupLimit);
  }

  /**
   * The attribute holds a String, which toFeatureSyncStatus converts; a value of any other type
   * fails the cast.
   */
  public FeatureSyncStatus getMobileEmailedContactsSyncStatus(final Account account)
  {
    return FeatureSyncStatus.toFeatureSyncStatus((String) getValue(account, mAttributeList.mobileEmailedContactsSync));
  }

  /**
   * Reads back, through fromStringSilent, the enum name that setABQMode writes.
   */
  public ABQMode getABQMode(final Account account) {return ABQMode.fromStringSilent((String) getValue(account, mAttributeList.abqMode));}

  public void setABQMode(final Account account, final ABQMode abqMode) throws InvalidValueForAttributeError
  {
    // Stores name() rather than the enum itself, which matches the String cast in getABQMode.
    setAttribute(account, mAttributeList.abqMode, abqMode.name());
  }
}
