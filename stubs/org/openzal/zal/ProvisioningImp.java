/*
 * Stand-in for the host mail server's ZAL layer: ProvisioningImp, the directory of accounts,
 * domains, classes of service, servers, groups and zimlets. Everything lives in one in-memory
 * directory for the whole process (sDirectory), so every instance sees what any other created.
 * The local server exists from the start, named by the localconfig key zimbra_server_hostname
 * ("localhost" when unset), as do the COS "default" and "defaultExternal", the global config and
 * the global grant. The names of the attributes are the A_ constants.
 */
package org.openzal.zal;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import org.openzal.zal.exceptions.AlreadyExistsException;
import org.openzal.zal.exceptions.ChangePasswordAccountException;
import org.openzal.zal.exceptions.MaintenanceModeAccountException;
import org.openzal.zal.exceptions.NoSuchAccountException;
import org.openzal.zal.exceptions.NoSuchCosException;
import org.openzal.zal.exceptions.NoSuchDistributionListException;
import org.openzal.zal.exceptions.NoSuchDomainException;
import org.openzal.zal.exceptions.NoSuchGroupException;
import org.openzal.zal.exceptions.NoSuchServerException;
import org.openzal.zal.exceptions.InvalidRequestException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;
import org.openzal.zal.provisioning.TargetType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ProvisioningImp implements Provisioning
{
  public static final String A_cn = "cn";
  public static final String A_mail = "mail";
  public static final String A_objectClass = "objectClass";
  public static final String A_userPassword = "userPassword";
  public static final String A_zimbraACE = "zimbraACE";
  public static final String A_zimbraAdminConsoleUIComponents = "zimbraAdminConsoleUIComponents";
  public static final String A_zimbraAllowFromAddress = "zimbraAllowFromAddress";
  public static final String A_zimbraAppSpecificPassword = "zimbraAppSpecificPassword";
  public static final String A_zimbraAppSpecificPasswordDuration = "zimbraAppSpecificPasswordDuration";
  public static final String A_zimbraAttachmentsBlocked = "zimbraAttachmentsBlocked";
  public static final String A_zimbraAuthTokens = "zimbraAuthTokens";
  public static final String A_zimbraCOSId = "zimbraCOSId";
  public static final String A_zimbraCalResType = "zimbraCalResType";
  public static final String A_zimbraChildAccount = "zimbraChildAccount";
  public static final String A_zimbraChildVisibleAccount = "zimbraChildVisibleAccount";
  public static final String A_zimbraContactMaxNumEntries = "zimbraContactMaxNumEntries";
  public static final String A_zimbraCreateTimestamp = "zimbraCreateTimestamp";
  public static final String A_zimbraDataSourceFolderId = "zimbraDataSourceFolderId";
  public static final String A_zimbraDataSourceId = "zimbraDataSourceId";
  public static final String A_zimbraDataSourceName = "zimbraDataSourceName";
  public static final String A_zimbraDataSourcePassword = "zimbraDataSourcePassword";
  public static final String A_zimbraDataSourceType = "zimbraDataSourceType";
  public static final String A_zimbraDefaultDomainName = "zimbraDefaultDomainName";
  public static final String A_zimbraDisplayName = "displayName";
  public static final String A_zimbraDomainAdminMaxMailQuota = "zimbraDomainAdminMaxMailQuota";
  public static final String A_zimbraDomainAliasTargetId = "zimbraDomainAliasTargetId";
  public static final String A_zimbraDomainCOSMaxAccounts = "zimbraDomainCOSMaxAccounts";
  public static final String A_zimbraDomainDefaultCOSId = "zimbraDomainDefaultCOSId";
  public static final String A_zimbraDomainMaxAccounts = "zimbraDomainMaxAccounts";
  public static final String A_zimbraDomainName = "zimbraDomainName";
  public static final String A_zimbraDomainType = "zimbraDomainType";
  public static final String A_zimbraFeatureMobileSyncEnabled = "zimbraFeatureMobileSyncEnabled";
  public static final String A_zimbraGalAccountId = "zimbraGalAccountId";
  public static final String A_zimbraGalLdapAttrMap = "zimbraGalLdapAttrMap";
  public static final String A_zimbraGivenName = "givenName";
  public static final String A_zimbraHideInGal = "zimbraHideInGal";
  public static final String A_zimbraHsmPolicy = "zimbraHsmPolicy";
  public static final String A_zimbraHttpProxyURL = "zimbraHttpProxyURL";
  public static final String A_zimbraId = "zimbraId";
  public static final String A_zimbraInterceptAddress = "zimbraInterceptAddress";
  public static final String A_zimbraIsAdminAccount = "zimbraIsAdminAccount";
  public static final String A_zimbraIsDelegatedAdminAccount = "zimbraIsDelegatedAdminAccount";
  public static final String A_zimbraIsDomainAdminAccount = "zimbraIsDomainAdminAccount";
  public static final String A_zimbraIsExternalVirtualAccount = "zimbraIsExternalVirtualAccount";
  public static final String A_zimbraIsSystemResource = "zimbraIsSystemResource";
  public static final String A_zimbraLastLogonTimestamp = "zimbraLastLogonTimestamp";
  public static final String A_zimbraMailAlias = "zimbraMailAlias";
  public static final String A_zimbraMailCanonicalAddress = "zimbraMailCanonicalAddress";
  public static final String A_zimbraMailDeliveryAddress = "zimbraMailDeliveryAddress";
  public static final String A_zimbraMailDomainQuota = "zimbraMailDomainQuota";
  public static final String A_zimbraMailHost = "zimbraMailHost";
  public static final String A_zimbraMailHostPool = "zimbraMailHostPool";
  public static final String A_zimbraMailOutgoingSieveScript = "zimbraMailOutgoingSieveScript";
  public static final String A_zimbraMailQuota = "zimbraMailQuota";
  public static final String A_zimbraMailSieveScript = "zimbraMailSieveScript";
  public static final String A_zimbraMailSignatureMaxLength = "zimbraMailSignatureMaxLength";
  public static final String A_zimbraMailTransport = "zimbraMailTransport";
  public static final String A_zimbraMaxAppSpecificPasswords = "zimbraMaxAppSpecificPasswords";
  public static final String A_zimbraMobilePolicyAllowBluetooth = "zimbraMobilePolicyAllowBluetooth";
  public static final String A_zimbraMobilePolicyAllowBrowser = "zimbraMobilePolicyAllowBrowser";
  public static final String A_zimbraMobilePolicyAllowCamera = "zimbraMobilePolicyAllowCamera";
  public static final String A_zimbraMobilePolicyAllowConsumerEmail = "zimbraMobilePolicyAllowConsumerEmail";
  public static final String A_zimbraMobilePolicyAllowDesktopSync = "zimbraMobilePolicyAllowDesktopSync";
  public static final String A_zimbraMobilePolicyAllowHTMLEmail = "zimbraMobilePolicyAllowHTMLEmail";
  public static final String A_zimbraMobilePolicyAllowInternetSharing = "zimbraMobilePolicyAllowInternetSharing";
  public static final String A_zimbraMobilePolicyAllowIrDA = "zimbraMobilePolicyAllowIrDA";
  public static final String A_zimbraMobilePolicyAllowPOPIMAPEmail = "zimbraMobilePolicyAllowPOPIMAPEmail";
  public static final String A_zimbraMobilePolicyAllowRemoteDesktop = "zimbraMobilePolicyAllowRemoteDesktop";
  public static final String A_zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation = "zimbraMobilePolicyAllowSMIMEEncryptionAlgorithmNegotiation";
  public static final String A_zimbraMobilePolicyAllowSMIMESoftCerts = "zimbraMobilePolicyAllowSMIMESoftCerts";
  public static final String A_zimbraMobilePolicyAllowSimpleDevicePassword = "zimbraMobilePolicyAllowSimpleDevicePassword";
  public static final String A_zimbraMobilePolicyAllowStorageCard = "zimbraMobilePolicyAllowStorageCard";
  public static final String A_zimbraMobilePolicyAllowTextMessaging = "zimbraMobilePolicyAllowTextMessaging";
  public static final String A_zimbraMobilePolicyAllowUnsignedApplications = "zimbraMobilePolicyAllowUnsignedApplications";
  public static final String A_zimbraMobilePolicyAllowUnsignedInstallationPackages = "zimbraMobilePolicyAllowUnsignedInstallationPackages";
  public static final String A_zimbraMobilePolicyAllowWiFi = "zimbraMobilePolicyAllowWiFi";
  public static final String A_zimbraMobilePolicyAlphanumericDevicePasswordRequired = "zimbraMobilePolicyAlphanumericDevicePasswordRequired";
  public static final String A_zimbraMobilePolicyApprovedApplicationList = "zimbraMobilePolicyApprovedApplicationList";
  public static final String A_zimbraMobilePolicyDevicePasswordExpiration = "zimbraMobilePolicyDevicePasswordExpiration";
  public static final String A_zimbraMobilePolicyDevicePasswordHistory = "zimbraMobilePolicyDevicePasswordHistory";
  public static final String A_zimbraMobilePolicyMaxCalendarAgeFilter = "zimbraMobilePolicyMaxCalendarAgeFilter";
  public static final String A_zimbraMobilePolicyMaxDevicePasswordFailedAttempts = "zimbraMobilePolicyMaxDevicePasswordFailedAttempts";
  public static final String A_zimbraMobilePolicyMaxEmailAgeFilter = "zimbraMobilePolicyMaxEmailAgeFilter";
  public static final String A_zimbraMobilePolicyMaxEmailBodyTruncationSize = "zimbraMobilePolicyMaxEmailBodyTruncationSize";
  public static final String A_zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize = "zimbraMobilePolicyMaxEmailHTMLBodyTruncationSize";
  public static final String A_zimbraMobilePolicyMaxInactivityTimeDeviceLock = "zimbraMobilePolicyMaxInactivityTimeDeviceLock";
  public static final String A_zimbraMobilePolicyMinDevicePasswordComplexCharacters = "zimbraMobilePolicyMinDevicePasswordComplexCharacters";
  public static final String A_zimbraMobilePolicyMinDevicePasswordLength = "zimbraMobilePolicyMinDevicePasswordLength";
  public static final String A_zimbraMobilePolicyPasswordRecoveryEnabled = "zimbraMobilePolicyPasswordRecoveryEnabled";
  public static final String A_zimbraMobilePolicyRequireDeviceEncryption = "zimbraMobilePolicyRequireDeviceEncryption";
  public static final String A_zimbraMobilePolicyRequireEncryptedSMIMEMessages = "zimbraMobilePolicyRequireEncryptedSMIMEMessages";
  public static final String A_zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm = "zimbraMobilePolicyRequireEncryptionSMIMEAlgorithm";
  public static final String A_zimbraMobilePolicyRequireManualSyncWhenRoaming = "zimbraMobilePolicyRequireManualSyncWhenRoaming";
  public static final String A_zimbraMobilePolicyRequireSignedSMIMEAlgorithm = "zimbraMobilePolicyRequireSignedSMIMEAlgorithm";
  public static final String A_zimbraMobilePolicyRequireSignedSMIMEMessages = "zimbraMobilePolicyRequireSignedSMIMEMessages";
  public static final String A_zimbraMobilePolicySuppressDeviceEncryption = "zimbraMobilePolicySuppressDeviceEncryption";
  public static final String A_zimbraMobilePolicyUnapprovedInROMApplicationList = "zimbraMobilePolicyUnapprovedInROMApplicationList";
  public static final String A_zimbraNetworkAdminEnabled = "zimbraNetworkAdminEnabled";
  public static final String A_zimbraNetworkAdminNGEnabled = "zimbraNetworkAdminNGEnabled";
  public static final String A_zimbraNetworkMobileNGEnabled = "zimbraNetworkMobileNGEnabled";
  public static final String A_zimbraPasswordMinLength = "zimbraPasswordMinLength";
  public static final String A_zimbraPasswordMinLowerCaseChars = "zimbraPasswordMinLowerCaseChars";
  public static final String A_zimbraPasswordMinNumericChars = "zimbraPasswordMinNumericChars";
  public static final String A_zimbraPasswordMinPunctuationChars = "zimbraPasswordMinPunctuationChars";
  public static final String A_zimbraPasswordMinUpperCaseChars = "zimbraPasswordMinUpperCaseChars";
  public static final String A_zimbraPasswordModifiedTime = "zimbraPasswordModifiedTime";
  public static final String A_zimbraPrefAllowAddressForDelegatedSender = "zimbraPrefAllowAddressForDelegatedSender";
  public static final String A_zimbraPrefChildVisibleAccount = "zimbraPrefChildVisibleAccount";
  public static final String A_zimbraPrefDefaultCalendarId = "zimbraPrefDefaultCalendarId";
  public static final String A_zimbraPrefDefaultSignatureId = "zimbraPrefDefaultSignatureId";
  public static final String A_zimbraPrefForwardReplySignatureId = "zimbraPrefForwardReplySignatureId";
  public static final String A_zimbraPrefFromAddress = "zimbraPrefFromAddress";
  public static final String A_zimbraPrefFromDisplay = "zimbraPrefFromDisplay";
  public static final String A_zimbraPrefIdentityId = "zimbraPrefIdentityId";
  public static final String A_zimbraPrefIdentityName = "zimbraPrefIdentityName";
  public static final String A_zimbraPrefWhenInFolderIds = "zimbraPrefWhenInFolderIds";
  public static final String A_zimbraPrefWhenInFoldersEnabled = "zimbraPrefWhenInFoldersEnabled";
  public static final String A_zimbraPublicServiceProtocol = "zimbraPublicServiceProtocol";
  public static final String A_zimbraRedoLogDeleteOnRollover = "zimbraRedoLogDeleteOnRollover";
  public static final String A_zimbraRevokeAppSpecificPasswordsOnPasswordChange = "zimbraRevokeAppSpecificPasswordsOnPasswordChange";
  public static final String A_zimbraServiceHostname = "zimbraServiceHostname";
  public static final String A_zimbraSignatureId = "zimbraSignatureId";
  public static final String A_zimbraSignatureName = "zimbraSignatureName";
  public static final String A_zimbraSn = "sn";
  public static final String A_zimbraSpamIsNotSpamAccount = "zimbraSpamIsNotSpamAccount";
  public static final String A_zimbraSpamIsSpamAccount = "zimbraSpamIsSpamAccount";
  public static final String A_zimbraTwoFactorAuthEnabled = "zimbraTwoFactorAuthEnabled";
  public static final String A_zimbraTwoFactorAuthScratchCodes = "zimbraTwoFactorAuthScratchCodes";
  public static final String A_zimbraTwoFactorAuthSecret = "zimbraTwoFactorAuthSecret";
  public static final String A_zimbraVirtualHostname = "zimbraVirtualHostname";

  static final String A_zimbraAttachmentsIndexingEnabled = "zimbraAttachmentsIndexingEnabled";
  static final String A_zimbraAuthTokenLifetime = "zimbraAuthTokenLifetime";
  static final String A_zimbraAllowAnyFromAddress = "zimbraAllowAnyFromAddress";
  static final String A_zimbraFeatureSMIMEEnabled = "zimbraFeatureSMIMEEnabled";
  static final String A_zimbraPasswordMaxAge = "zimbraPasswordMaxAge";
  static final String A_zimbraPrefTimeZoneId = "zimbraPrefTimeZoneId";
  static final String A_zimbraNotes = "zimbraNotes";
  static final String A_zimbraMailMode = "zimbraMailMode";
  static final String A_zimbraMailSSLPort = "zimbraMailSSLPort";
  static final String A_zimbraMailPort = "zimbraMailPort";
  static final String A_zimbraLdapGentimeFractionalSecondsEnabled = "zimbraLdapGentimeFractionalSecondsEnabled";
  static final String A_zimbraAccountStatus = "zimbraAccountStatus";
  static final String A_zimbraIsSystemAccount = "zimbraIsSystemAccount";
  static final String A_zimbraMailTrashLifetime = "zimbraMailTrashLifetime";
  static final String A_zimbraPrefTrashLifetime = "zimbraPrefTrashLifetime";
  static final String A_zimbraZimletAvailableZimlets = "zimbraZimletAvailableZimlets";
  static final String A_zimbraPrefZimlets = "zimbraPrefZimlets";
  static final String A_zimbraPrefDisabledZimlets = "zimbraPrefDisabledZimlets";
  static final String A_zimbraAuthMech = "zimbraAuthMech";
  static final String A_zimbraPublicServiceHostname = "zimbraPublicServiceHostname";
  static final String A_zimbraPublicServicePort = "zimbraPublicServicePort";
  static final String A_zimbraWebClientLoginURL = "zimbraWebClientLoginURL";
  static final String A_zimbraDomainStatus = "zimbraDomainStatus";
  static final String A_zimbraServiceEnabled = "zimbraServiceEnabled";
  static final String A_zimbraVersionCheckNotificationEmail = "zimbraVersionCheckNotificationEmail";
  static final String A_uid = "uid";
  static final String A_zimbraPasswordMustChange = "zimbraPasswordMustChange";
  static final String A_zimbraPrefLocale = "zimbraPrefLocale";
  static final String A_zimbraForeignPrincipal = "zimbraForeignPrincipal";
  static final String A_zimbraAuthLdapURL = "zimbraAuthLdapURL";
  static final String A_zimbraAuthLdapBindDn = "zimbraAuthLdapBindDn";
  static final String A_zimbraLastLogonTimestampFrequency = "zimbraLastLogonTimestampFrequency";

  public static final String SERVICE_MAILBOX = "mailbox";
  public static final String DEFAULT_COS_NAME = "default";
  public static final String DEFAULT_EXTERNAL_COS_NAME = "defaultExternal";
  public static final int DATASOURCE_PASSWORD_MAX_LENGTH = 128;

  private static final String sPasswordScheme = "{SSHA512}";

  /**
   * Unlike the real class, which works on the mail server's LDAP directory through the server's
   * own provisioning, this stub keeps every entry in process memory, so entries last only as long
   * as the process does.
   */
  static final Directory sDirectory = new Directory();

  /*
   * The in-memory directory: every entry by id.
   */
  static class Directory
  {
    final Map<String, Account> mAccounts = new ConcurrentHashMap<String, Account>();
    final Map<String, Domain> mDomains = new ConcurrentHashMap<String, Domain>();
    final Map<String, Cos> mCos = new ConcurrentHashMap<String, Cos>();
    final Map<String, Server> mServers = new ConcurrentHashMap<String, Server>();
    final Map<String, Group> mGroups = new ConcurrentHashMap<String, Group>();
    final Map<String, Zimlet> mZimlets = new ConcurrentHashMap<String, Zimlet>();
    final Map<String, XMPPComponent> mXMPPComponents = new ConcurrentHashMap<String, XMPPComponent>();
    final Map<String, UCService> mUCServices = new ConcurrentHashMap<String, UCService>();
    final Config mConfig = new Config(null);
    final GlobalGrant mGlobalGrant = new GlobalGrant(null);
    final Account mZimbraUser;
    private final String mLocalServerId;

    Directory()
    {
      String hostname = LocalConfig.get("zimbra_server_hostname");
      if (hostname.isEmpty())
      {
        hostname = "localhost";
      }
      Map<String, Object> serverAttrs = new HashMap<String, Object>();
      serverAttrs.put(A_cn, hostname);
      serverAttrs.put(A_zimbraServiceHostname, hostname);
      serverAttrs.put(A_zimbraServiceEnabled, SERVICE_MAILBOX);
      serverAttrs.put(A_zimbraId, serverId(hostname));
      Server server = new Server(withId(serverAttrs));
      mServers.put(server.getId(), server);
      mLocalServerId = server.getId();

      for (String cosName : Arrays.asList(DEFAULT_COS_NAME, DEFAULT_EXTERNAL_COS_NAME))
      {
        Map<String, Object> cosAttrs = new HashMap<String, Object>();
        cosAttrs.put(A_cn, cosName);
        if (DEFAULT_COS_NAME.equals(cosName))
        {
          // the id the project's code knows the built-in default COS by
          cosAttrs.put(A_zimbraId, "e00428a1-0c00-11d9-836a-000d93afea2a");
        }
        Cos cos = new Cos(withId(cosAttrs));
        mCos.put(cos.getId(), cos);
      }

      Map<String, Object> userAttrs = new HashMap<String, Object>();
      userAttrs.put(A_zimbraMailDeliveryAddress, "zimbra");
      userAttrs.put(A_zimbraIsAdminAccount, "TRUE");
      userAttrs.put(A_zimbraIsSystemAccount, "TRUE");
      userAttrs.put(A_zimbraAccountStatus, AccountStatus.ACCOUNT_STATUS_ACTIVE);
      userAttrs.put(A_zimbraMailHost, hostname);
      mZimbraUser = new Account(withId(userAttrs));
    }

    Server localServer()
    {
      return mServers.get(mLocalServerId);
    }

    <T extends Entry> T findByName(Map<String, T> entries, String name)
    {
      if (name == null)
      {
        return null;
      }
      for (T entry : entries.values())
      {
        if (name.equalsIgnoreCase(entry.getName()))
        {
          return entry;
        }
      }
      return null;
    }

    /*
     * The account whose name or alias the address is.
     */
    Account accountByAddress(String address)
    {
      for (Account account : mAccounts.values())
      {
        if (address.equalsIgnoreCase(account.getName()))
        {
          return account;
        }
        for (String alias : account.getMailAlias())
        {
          if (address.equalsIgnoreCase(alias))
          {
            return account;
          }
        }
      }
      return null;
    }

    boolean addressTaken(String address)
    {
      return accountByAddress(address) != null || findByName(mGroups, address) != null;
    }
  }

  public ProvisioningImp()
  {
  }

  /*
   * A server's id follows from its host name, so that hosts which list the same servers agree on
   * their ids, as the servers of one shared directory do.
   */
  static String serverId(String hostname)
  {
    return UUID.nameUUIDFromBytes(("server:" + hostname.toLowerCase()).getBytes(StandardCharsets.UTF_8)).toString();
  }

  /*
   * Adds another mailbox server, named by its host name, to the directory (the host's part names
   * the other servers of a run).
   */
  public Server createServer(String hostname, Map<String, Object> attrs)
  {
    synchronized (sDirectory)
    {
      if (getServerByName(hostname) != null)
      {
        throw new AlreadyExistsException("server " + hostname + " already exists");
      }
      Map<String, Object> all = new HashMap<String, Object>(attrs);
      all.put(A_cn, hostname);
      all.putIfAbsent(A_zimbraServiceHostname, hostname);
      all.putIfAbsent(A_zimbraServiceEnabled, SERVICE_MAILBOX);
      all.putIfAbsent(A_zimbraId, serverId(hostname));
      Server server = new Server(all);
      sDirectory.mServers.put(server.getId(), server);
      return server;
    }
  }

  private static Map<String, Object> withId(Map<String, ?> attrs)
  {
    Map<String, Object> all = new HashMap<String, Object>(attrs);
    if (all.get(A_zimbraId) == null)
    {
      all.put(A_zimbraId, UUID.randomUUID().toString());
    }
    return all;
  }

  private static <T extends Entry> List<T> sorted(Collection<T> entries)
  {
    List<T> list = new ArrayList<T>(entries);
    list.sort(Comparator.comparing(entry -> String.valueOf(entry.getName())));
    return list;
  }

  private static String generalizedTime(long millis)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(millis));
  }

  private static String hashPassword(String password)
  {
    byte[] salt = new byte[8];
    new SecureRandom().nextBytes(salt);
    return sPasswordScheme + Base64.getEncoder().encodeToString(concat(digest(password, salt), salt));
  }

  private static boolean checkPassword(String stored, String password)
  {
    if (stored == null || password == null)
    {
      return false;
    }
    if (!stored.startsWith(sPasswordScheme))
    {
      return stored.equals(password);
    }
    byte[] all = Base64.getDecoder().decode(stored.substring(sPasswordScheme.length()));
    byte[] salt = Arrays.copyOfRange(all, 64, all.length);
    return MessageDigest.isEqual(Arrays.copyOf(all, 64), digest(password, salt));
  }

  private static byte[] digest(String password, byte[] salt)
  {
    try
    {
      return MessageDigest.getInstance("SHA-512").digest(concat(password.getBytes(StandardCharsets.UTF_8), salt));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new ZimbraException(e);
    }
  }

  private static byte[] concat(byte[] first, byte[] second)
  {
    byte[] all = Arrays.copyOf(first, first.length + second.length);
    System.arraycopy(second, 0, all, first.length, second.length);
    return all;
  }

  private static String domainOf(String address)
  {
    return address.substring(address.indexOf('@') + 1);
  }

  /*
   * A name without a domain is taken in the default domain of the global config.
   */
  private static String fullName(String name)
  {
    if (name != null && name.indexOf('@') < 0)
    {
      String defaultDomain = sDirectory.mConfig.getAttr(A_zimbraDefaultDomainName, false);
      if (defaultDomain != null)
      {
        return name + "@" + defaultDomain;
      }
    }
    return name;
  }

  /* Servers */

  @Override
  public Server getLocalServer()
  {
    return sDirectory.localServer();
  }

  @Override
  public List<Server> getAllServers()
  {
    return sorted(sDirectory.mServers.values());
  }

  /*
   * The servers that run the service.
   */
  @Override
  public List<Server> getAllServers(String service)
  {
    List<Server> servers = new ArrayList<Server>();
    for (Server server : getAllServers())
    {
      if (server.getServiceEnabled().contains(service))
      {
        servers.add(server);
      }
    }
    return servers;
  }

  @Override
  public Server getServerById(String id)
  {
    return id == null ? null : sDirectory.mServers.get(id);
  }

  @Override
  public Server getServerByName(String name)
  {
    return sDirectory.findByName(sDirectory.mServers, name);
  }

  /*
   * The server that holds the account's mailbox; null where no server of that name is known.
   */
  @Override
  public Server getServer(Account account)
  {
    String mailHost = account.getMailHost();
    for (Server server : sDirectory.mServers.values())
    {
      if (mailHost != null && mailHost.equalsIgnoreCase(server.getServerHostname()))
      {
        return server;
      }
    }
    return null;
  }

  @Override
  public boolean onLocalServer(Account account)
  {
    return account.isLocalAccount();
  }

  /* Accounts */

  @Override
  public Account getAccountById(String id)
  {
    if (id == null)
    {
      return null;
    }
    if (id.equals(sDirectory.mZimbraUser.getId()))
    {
      return sDirectory.mZimbraUser;
    }
    return sDirectory.mAccounts.get(id);
  }

  @Override
  public Account getAccountByName(String name)
  {
    return name == null ? null : sDirectory.accountByAddress(fullName(name));
  }

  @Override
  public Account assertAccountById(String id)
  {
    Account account = getAccountById(id);
    if (account == null)
    {
      throw new NoSuchAccountException(String.valueOf(id));
    }
    return account;
  }

  @Override
  public Account assertAccountByName(String name)
  {
    Account account = getAccountByName(name);
    if (account == null)
    {
      throw new NoSuchAccountException(String.valueOf(name));
    }
    return account;
  }

  @Override
  public CalendarResource getCalendarResourceById(String id)
  {
    Account account = getAccountById(id);
    return account instanceof CalendarResource ? (CalendarResource) account : null;
  }

  @Override
  public CalendarResource getCalendarResourceByName(String name)
  {
    Account account = getAccountByName(name);
    return account instanceof CalendarResource ? (CalendarResource) account : null;
  }

  /*
   * The account of the external principal (its zimbraForeignPrincipal value); null for none.
   */
  @Override
  public Account getForeignAccount(String foreignPrincipal)
  {
    for (Account account : sDirectory.mAccounts.values())
    {
      if (account.getMultiAttrSet(A_zimbraForeignPrincipal).contains(foreignPrincipal))
      {
        return account;
      }
    }
    return null;
  }

  /*
   * The system's own administrator, used to act on the server's behalf.
   */
  @Override
  public Account getZimbraUser()
  {
    return sDirectory.mZimbraUser;
  }

  @Override
  public OperationContext createZContext()
  {
    return new OperationContext(getZimbraUser(), true);
  }

  @Override
  public Account createAccount(String name, String password, Map<String, Object> attrs)
  {
    return create(name, password, attrs, false);
  }

  @Override
  public CalendarResource createCalendarResource(String name, String password, Map<String, Object> attrs)
  {
    return (CalendarResource) create(name, password, attrs, true);
  }

  private Account create(String name, String password, Map<String, Object> attrs, boolean calendarResource)
  {
    synchronized (sDirectory)
    {
      if (name == null || name.indexOf('@') <= 0)
      {
        throw new InvalidRequestException("invalid account name " + name);
      }
      if (getDomainByName(domainOf(name)) == null)
      {
        throw new NoSuchDomainException(domainOf(name));
      }
      if (sDirectory.addressTaken(name))
      {
        throw new AlreadyExistsException("account " + name + " already exists");
      }
      Map<String, Object> all = withId(attrs);
      if (sDirectory.mAccounts.containsKey(all.get(A_zimbraId).toString()))
      {
        throw new AlreadyExistsException("account id " + all.get(A_zimbraId) + " already exists");
      }
      all.put(A_zimbraMailDeliveryAddress, name);
      all.put(A_mail, name);
      all.put(A_uid, name.substring(0, name.indexOf('@')));
      all.putIfAbsent(A_zimbraAccountStatus, AccountStatus.ACCOUNT_STATUS_ACTIVE);
      all.putIfAbsent(A_zimbraMailHost, getLocalServer().getServerHostname());
      all.putIfAbsent(A_zimbraCreateTimestamp, generalizedTime(System.currentTimeMillis()));
      if (password != null && !password.isEmpty())
      {
        all.put(A_userPassword, hashPassword(password));
      }
      Account account = calendarResource ? new CalendarResource(all) : new Account(all);
      sDirectory.mAccounts.put(account.getId(), account);
      return account;
    }
  }

  /*
   * An account that exists only for the caller: it is kept in no directory.
   */
  @Override
  public Account createFakeAccount(Map<String, Object> attrs)
  {
    return new Account(withId(attrs));
  }

  @Override
  public void deleteAccountById(String id)
  {
    if (sDirectory.mAccounts.remove(id) == null)
    {
      throw new NoSuchAccountException(String.valueOf(id));
    }
  }

  @Override
  public List<Account> getAllAdminAccounts()
  {
    List<Account> admins = new ArrayList<Account>();
    for (Account account : sorted(sDirectory.mAccounts.values()))
    {
      if (account.isIsAdminAccount() || account.isIsDelegatedAdminAccount())
      {
        admins.add(account);
      }
    }
    return admins;
  }

  @Override
  public List<Account> getAllDelegatedAdminAccounts()
  {
    List<Account> admins = new ArrayList<Account>();
    for (Account account : sorted(sDirectory.mAccounts.values()))
    {
      if (account.isIsDelegatedAdminAccount())
      {
        admins.add(account);
      }
    }
    return admins;
  }

  @Override
  public List<CalendarResource> getAllCalendarResources(Domain domain)
  {
    List<CalendarResource> resources = new ArrayList<CalendarResource>();
    for (Account account : accountsOf(domain))
    {
      if (account instanceof CalendarResource)
      {
        resources.add((CalendarResource) account);
      }
    }
    return resources;
  }

  private static List<Account> accountsOf(Domain domain)
  {
    List<Account> accounts = new ArrayList<Account>();
    for (Account account : sorted(sDirectory.mAccounts.values()))
    {
      if (account.getDomainName().equalsIgnoreCase(domain.getName()))
      {
        accounts.add(account);
      }
    }
    return accounts;
  }

  @Override
  public void modifyIdentity(Account account, String name, Map<String, Object> attrs)
  {
    Identity identity = account.getIdentityByName(name);
    if (identity == null)
    {
      throw new InvalidRequestException("no such identity " + name);
    }
    identity.modify(attrs);
  }

  /*
   * Checks the password of an account that may log in: a wrong password, or an account neither
   * active nor locked out, fail; an account in maintenance or one that must change its password
   * get their own errors.
   */
  @Override
  public void authAccountSkippingCustom(Account account, String password, Map<String, Object> context, String protocol)
  {
    String status = account.getAccountStatusAsString();
    if (AccountStatus.ACCOUNT_STATUS_MAINTENANCE.equals(status))
    {
      throw new MaintenanceModeAccountException("account " + account.getName() + " is in maintenance");
    }
    if (!AccountStatus.ACCOUNT_STATUS_ACTIVE.equals(status) && !AccountStatus.ACCOUNT_STATUS_LOCKOUT.equals(status))
    {
      throw new ZimbraException("authentication failed for " + account.getName() + ": account " + status);
    }
    if (!checkPassword(account.getAttr(A_userPassword, false), password))
    {
      throw new ZimbraException("authentication failed for " + account.getName());
    }
    if (account.getBooleanAttr(A_zimbraPasswordMustChange, false))
    {
      throw new ChangePasswordAccountException("password of " + account.getName() + " must be changed");
    }
  }

  /*
   * Binds to the domain's external LDAP server (zimbraAuthLdapURL) as the DN that
   * zimbraAuthLdapBindDn gives for the account (%n the name, %u its local part, %d the domain).
   */
  @Override
  public boolean doExternalLdapAuth(Domain domain, String name, String password, Map<String, Object> context)
  {
    Collection<String> urls = domain.getMultiAttr(A_zimbraAuthLdapURL);
    String bindDn = domain.getAttr(A_zimbraAuthLdapBindDn, false);
    if (urls.isEmpty() || bindDn == null || password == null || password.isEmpty())
    {
      return false;
    }
    String local = name.indexOf('@') < 0 ? name : name.substring(0, name.indexOf('@'));
    String dn = bindDn.replace("%n", name).replace("%u", local).replace("%d", domain.getName());
    for (String url : urls)
    {
      try
      {
        LDAPURL ldapUrl = new LDAPURL(url);
        try (LDAPConnection connection = new LDAPConnection(ldapUrl.getHost(), ldapUrl.getPort()))
        {
          connection.bind(dn, password);
          return true;
        }
      }
      catch (LDAPException e)
      {
        // the next server, if any, is tried
      }
    }
    return false;
  }

  @Override
  public long getLastLogonTimestampFrequency()
  {
    return sDirectory.mConfig.getTimeInterval(A_zimbraLastLogonTimestampFrequency, 0L);
  }

  @Override
  public Locale getLocale(Entry entry)
  {
    String locale = entry.getAttr(A_zimbraPrefLocale, true);
    return locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
  }

  /*
   * The accounts of the requester's domain that the address list shows, whose name, display,
   * given or last name holds the query; offset and limit page through them.
   */
  @Override
  public GalSearchResult galSearch(Account requester, String query, int offset, int limit)
  {
    return galSearch(requester, getDomainByName(requester.getDomainName()), query, offset, limit);
  }

  @Override
  public GalSearchResult galSearch(Account requester, Domain domain, String query, int offset, int limit)
  {
    String needle = query == null ? "" : query.toLowerCase();
    List<GalSearchResult.GalContact> contacts = new ArrayList<GalSearchResult.GalContact>();
    for (Account account : domain == null ? new ArrayList<Account>() : accountsOf(domain))
    {
      if (account.getBooleanAttr(A_zimbraHideInGal, false))
      {
        continue;
      }
      Map<String, String> fields = new HashMap<String, String>();
      fields.put("email", account.getName());
      fields.put("uid", account.getAttr(A_uid, false));
      fields.put("firstName", account.getAttr(A_zimbraGivenName, false));
      fields.put("lastName", account.getAttr(A_zimbraSn, false));
      fields.put("fullName", account.getAttr(A_zimbraDisplayName, false));
      for (String field : Arrays.asList("email", "firstName", "lastName", "fullName"))
      {
        String value = fields.get(field);
        if (value != null && value.toLowerCase().contains(needle))
        {
          contacts.add(new GalSearchResult.GalContact(fields));
          break;
        }
      }
    }
    int from = Math.min(Math.max(offset, 0), contacts.size());
    int to = limit <= 0 ? contacts.size() : Math.min(contacts.size(), from + limit);
    return new GalSearchResult(new ArrayList<GalSearchResult.GalContact>(contacts.subList(from, to)));
  }

  /* Domains */

  @Override
  public Domain createDomain(String name, Map<String, Object> attrs)
  {
    synchronized (sDirectory)
    {
      if (getDomainByName(name) != null)
      {
        throw new AlreadyExistsException("domain " + name + " already exists");
      }
      Map<String, Object> all = withId(attrs);
      all.put(A_zimbraDomainName, name.toLowerCase());
      all.putIfAbsent(A_zimbraDomainStatus, DomainStatus.DOMAIN_STATUS_ACTIVE);
      all.putIfAbsent(A_zimbraDomainType, "local");
      Domain domain = new Domain(all);
      sDirectory.mDomains.put(domain.getId(), domain);
      return domain;
    }
  }

  @Override
  public List<Domain> getAllDomains()
  {
    return sorted(sDirectory.mDomains.values());
  }

  @Override
  public Domain getDomainById(String id)
  {
    return id == null ? null : sDirectory.mDomains.get(id);
  }

  @Override
  public Domain getDomainByName(String name)
  {
    return sDirectory.findByName(sDirectory.mDomains, name);
  }

  @Override
  public Domain assertDomainById(String id)
  {
    Domain domain = getDomainById(id);
    if (domain == null)
    {
      throw new NoSuchDomainException(String.valueOf(id));
    }
    return domain;
  }

  @Override
  public Domain assertDomainByName(String name)
  {
    Domain domain = getDomainByName(name);
    if (domain == null)
    {
      throw new NoSuchDomainException(String.valueOf(name));
    }
    return domain;
  }

  @Override
  public Domain getDomain(Account account)
  {
    return getDomainByName(account.getDomainName());
  }

  /*
   * Visits the domains whose attributes hold each of the given values.
   */
  @Override
  public void visitDomainsWithAttributes(SimpleVisitor<Domain> visitor, Map<String, String> attrs)
  {
    for (Domain domain : getAllDomains())
    {
      boolean matches = true;
      for (Map.Entry<String, String> attr : attrs.entrySet())
      {
        matches &= domain.getMultiAttr(attr.getKey()).contains(attr.getValue());
      }
      if (matches)
      {
        visitor.visit(domain);
      }
    }
  }

  /*
   * The address, and the same local part in each alias domain of its domain.
   */
  public Collection<String> getWithDomainAliasesExpansion(String address)
  {
    List<String> addresses = new ArrayList<String>();
    addresses.add(address);
    Domain domain = getDomainByName(domainOf(address));
    if (domain != null)
    {
      for (Domain alias : getAllDomains())
      {
        if (domain.getId().equals(alias.getDomainAliasTargetId()))
        {
          addresses.add(address.substring(0, address.indexOf('@') + 1) + alias.getName());
        }
      }
    }
    return addresses;
  }

  @Override
  public Domain getDomainByVirtualHostname(String hostname)
  {
    for (Domain domain : sDirectory.mDomains.values())
    {
      for (String virtualHostname : domain.getMultiAttr(A_zimbraVirtualHostname))
      {
        if (virtualHostname.equalsIgnoreCase(hostname))
        {
          return domain;
        }
      }
    }
    return null;
  }

  /*
   * How many accounts of the domain each COS holds (an account without a COS counts under the
   * COS it gets its settings from).
   */
  @Override
  public CountAccountResult countAccount(Domain domain)
  {
    Map<Cos, Long> counts = new HashMap<Cos, Long>();
    for (Account account : accountsOf(domain))
    {
      if (!account.isIsSystemAccount() && !account.isIsSystemResource())
      {
        counts.merge(account.getCOS(), 1L, Long::sum);
      }
    }
    List<CountAccountByCos> result = new ArrayList<CountAccountByCos>();
    for (Map.Entry<Cos, Long> count : counts.entrySet())
    {
      Cos cos = count.getKey();
      result.add(new CountAccountByCos(cos == null ? null : cos.getId(), cos == null ? null : cos.getName(), count.getValue()));
    }
    return new CountAccountResult(result);
  }

  @Override
  public long getAccountsOnCos(Domain domain, Cos cos)
  {
    long count = 0;
    for (CountAccountByCos byCos : countAccount(domain).getCountAccountByCos())
    {
      if (cos.getId().equals(byCos.getCosId()))
      {
        count += byCos.getCount();
      }
    }
    return count;
  }

  /*
   * The limit the domain sets for the COS ("<cos id>:<max>" in zimbraDomainCOSMaxAccounts); 0
   * where it sets none.
   */
  @Override
  public long getMaxAccountsOnCos(Domain domain, Cos cos)
  {
    for (String limit : domain.getDomainCOSMaxAccounts())
    {
      String[] parts = limit.split(":");
      if (parts.length == 2 && parts[0].equals(cos.getId()))
      {
        return Long.parseLong(parts[1].trim());
      }
    }
    // -1: the domain sets no limit for this COS
    return -1L;
  }

  /* COS */

  @Override
  public Cos createCos(String name, Map<String, Object> attrs)
  {
    synchronized (sDirectory)
    {
      if (getCosByName(name) != null)
      {
        throw new AlreadyExistsException("cos " + name + " already exists");
      }
      Map<String, Object> all = withId(attrs);
      all.put(A_cn, name);
      Cos cos = new Cos(all);
      sDirectory.mCos.put(cos.getId(), cos);
      return cos;
    }
  }

  @Override
  public List<Cos> getAllCos()
  {
    return sorted(sDirectory.mCos.values());
  }

  @Override
  public Cos getCosById(String id)
  {
    return id == null ? null : sDirectory.mCos.get(id);
  }

  @Override
  public Cos getCosByName(String name)
  {
    return sDirectory.findByName(sDirectory.mCos, name);
  }

  /* Groups */

  @Override
  public DistributionList createDistributionList(String name, Map<String, Object> attrs)
  {
    return (DistributionList) createGroup(name, attrs, true);
  }

  @Override
  public Group createDynamicGroup(String name, Map<String, Object> attrs)
  {
    return createGroup(name, attrs, false);
  }

  private Group createGroup(String name, Map<String, Object> attrs, boolean distributionList)
  {
    synchronized (sDirectory)
    {
      if (getDomainByName(domainOf(name)) == null)
      {
        throw new NoSuchDomainException(domainOf(name));
      }
      if (sDirectory.addressTaken(name))
      {
        throw new AlreadyExistsException("group " + name + " already exists");
      }
      Map<String, Object> all = withId(attrs);
      all.put(A_mail, name);
      Group group = distributionList ? new DistributionList(all) : new Group(all);
      sDirectory.mGroups.put(group.getId(), group);
      return group;
    }
  }

  @Override
  public Group getGroupById(String id)
  {
    return id == null ? null : sDirectory.mGroups.get(id);
  }

  @Override
  public Group getGroupByName(String name)
  {
    return sDirectory.findByName(sDirectory.mGroups, name);
  }

  @Override
  public Group assertGroupById(String id)
  {
    Group group = getGroupById(id);
    if (group == null)
    {
      throw new NoSuchGroupException(String.valueOf(id));
    }
    return group;
  }

  @Override
  public Group assertGroupByName(String name)
  {
    Group group = getGroupByName(name);
    if (group == null)
    {
      throw new NoSuchGroupException(String.valueOf(name));
    }
    return group;
  }

  @Override
  public DistributionList getDistributionListById(String id)
  {
    Group group = getGroupById(id);
    return group instanceof DistributionList ? (DistributionList) group : null;
  }

  @Override
  public DistributionList getDistributionListByName(String name)
  {
    Group group = getGroupByName(name);
    return group instanceof DistributionList ? (DistributionList) group : null;
  }

  @Override
  public List<Group> getAllGroups(Domain domain)
  {
    List<Group> groups = new ArrayList<Group>();
    for (Group group : sorted(sDirectory.mGroups.values()))
    {
      if (domainOf(group.getName()).equalsIgnoreCase(domain.getName()))
      {
        groups.add(group);
      }
    }
    return groups;
  }

  @Override
  public List<DistributionList> getAllDistributionLists(Domain domain)
  {
    List<DistributionList> lists = new ArrayList<DistributionList>();
    for (Group group : getAllGroups(domain))
    {
      if (group instanceof DistributionList)
      {
        lists.add((DistributionList) group);
      }
    }
    return lists;
  }

  /*
   * The members of the distribution list of that name.
   */
  @Override
  public Collection<String> getGroupMembers(String name)
  {
    DistributionList list = getDistributionListByName(name);
    if (list == null)
    {
      throw new NoSuchDistributionListException(String.valueOf(name));
    }
    return list.getAllMembersSet();
  }

  /* Zimlets, components, global entries */

  @Override
  public Zimlet getZimlet(String name)
  {
    return sDirectory.findByName(sDirectory.mZimlets, name);
  }

  /*
   * Adds a deployed zimlet, named by its name, to the directory (the host's part deploys the
   * zimlets of a run; the extension only looks them up).
   */
  public Zimlet createZimlet(String name, Map<String, Object> attrs)
  {
    synchronized (sDirectory)
    {
      if (getZimlet(name) != null)
      {
        throw new AlreadyExistsException("zimlet " + name + " already exists");
      }
      Map<String, Object> all = withId(attrs);
      all.put(A_cn, name);
      Zimlet zimlet = new Zimlet(all);
      sDirectory.mZimlets.put(zimlet.getId(), zimlet);
      return zimlet;
    }
  }

  @Override
  public Zimlet assertZimlet(String name)
  {
    Zimlet zimlet = getZimlet(name);
    if (zimlet == null)
    {
      throw new ZimbraException("no such zimlet " + name);
    }
    return zimlet;
  }

  @Override
  public List<Zimlet> listAllZimlets()
  {
    return sorted(sDirectory.mZimlets.values());
  }

  @Override
  public List<XMPPComponent> getAllXMPPComponents()
  {
    return sorted(sDirectory.mXMPPComponents.values());
  }

  @Override
  public List<UCService> getAllUCServices()
  {
    return sorted(sDirectory.mUCServices.values());
  }

  @Override
  public Config getConfig()
  {
    return sDirectory.mConfig;
  }

  @Override
  public GlobalGrant getGlobalGrant()
  {
    return sDirectory.mGlobalGrant;
  }

  @Override
  public void modifyAttrs(Entry entry, Map<String, Object> attrs)
  {
    entry.modify(attrs);
  }

  /*
   * The stand-in keeps no caches: every lookup reads the directory itself, so there is nothing
   * to flush.
   */
  @Override
  public void flushCache(CacheEntryType type, Collection<String> entries)
  {
  }

  @Override
  public void invalidateAllCache()
  {
  }

  /**
   * This stub's body is empty, so memcached is never touched. The real class asks the mail server
   * to drop the listed accounts from its memcached cache.
   */
  @Override
  public void purgeMemcachedAccounts(List<String> accounts)
  {
  }

  /* Visitors */

  @Override
  public void visitAllAccounts(SimpleVisitor<Account> visitor)
  {
    for (Account account : sorted(sDirectory.mAccounts.values()))
    {
      visitor.visit(account);
    }
  }

  @Override
  public void visitAllLocalAccounts(SimpleVisitor<Account> visitor)
  {
    for (Account account : sorted(sDirectory.mAccounts.values()))
    {
      if (account.isLocalAccount())
      {
        visitor.visit(account);
      }
    }
  }

  @Override
  public void visitAllLocalAccountsNoDefaults(SimpleVisitor<Account> visitor)
  {
    visitAllLocalAccounts(visitor);
  }

  @Override
  public void visitAllLocalAccountsSlow(SimpleVisitor<Account> visitor, Filter<Account> filter)
  {
    for (Account account : sorted(sDirectory.mAccounts.values()))
    {
      if (account.isLocalAccount() && !filter.filterOut(account))
      {
        visitor.visit(account);
      }
    }
  }

  @Override
  public void visitAccountByIdNoDefaults(SimpleVisitor<Account> visitor, ZimbraId accountId)
  {
    Account account = getAccountById(accountId.getId());
    if (account != null)
    {
      visitor.visit(account);
    }
  }

  @Override
  public void visitAllDelegatedAdminAccounts(SimpleVisitor<Account> visitor)
  {
    for (Account account : getAllDelegatedAdminAccounts())
    {
      visitor.visit(account);
    }
  }

  @Override
  public void visitDomain(SimpleVisitor<Account> visitor, Domain domain)
  {
    for (Account account : accountsOf(domain))
    {
      visitor.visit(account);
    }
  }

  @Override
  public void visitAllDomains(SimpleVisitor<Domain> visitor)
  {
    for (Domain domain : getAllDomains())
    {
      visitor.visit(domain);
    }
  }

  /* Rights */

  /*
   * The entry a right is granted on; global has none of its own.
   */
  private Entry target(String targetType, Targetby targetBy, String target)
  {
    TargetType type = TargetType.fromCode(targetType);
    boolean byId = targetBy == Targetby.id;
    Entry entry;
    switch (type)
    {
      case account:
      case calresource:
        entry = byId ? getAccountById(target) : getAccountByName(target);
        if (entry == null)
        {
          throw new NoSuchAccountException(String.valueOf(target));
        }
        return entry;
      case dl:
      case group:
        entry = byId ? getGroupById(target) : getGroupByName(target);
        if (entry == null)
        {
          throw new NoSuchGroupException(String.valueOf(target));
        }
        return entry;
      case domain:
        return byId ? assertDomainById(target) : assertDomainByName(target);
      case cos:
        entry = byId ? getCosById(target) : getCosByName(target);
        if (entry == null)
        {
          throw new NoSuchCosException(String.valueOf(target));
        }
        return entry;
      case server:
        entry = byId ? getServerById(target) : getServerByName(target);
        if (entry == null)
        {
          throw new NoSuchServerException(String.valueOf(target));
        }
        return entry;
      case zimlet:
        return assertZimlet(target);
      case config:
        return getConfig();
      case global:
        return getGlobalGrant();
      default:
        entry = byId ? findById(type, target) : findByName(type, target);
        if (entry == null)
        {
          throw new InvalidRequestException("no such " + targetType + " " + target);
        }
        return entry;
    }
  }

  private Entry findById(TargetType type, String id)
  {
    return type == TargetType.xmppcomponent ? sDirectory.mXMPPComponents.get(id) : sDirectory.mUCServices.get(id);
  }

  private Entry findByName(TargetType type, String name)
  {
    return type == TargetType.xmppcomponent
      ? sDirectory.findByName(sDirectory.mXMPPComponents, name)
      : sDirectory.findByName(sDirectory.mUCServices, name);
  }

  /*
   * The id of the grantee; a name that names no account or group is kept as it is.
   */
  private String granteeId(String granteeType, GrantedBy grantedBy, String grantee)
  {
    if (grantedBy == GrantedBy.id)
    {
      return grantee;
    }
    Entry entry;
    if (GranteeType.GT_GROUP.getCode().equals(granteeType))
    {
      entry = getGroupByName(grantee);
    }
    else if ("dom".equals(granteeType))
    {
      entry = getDomainByName(grantee);
    }
    else
    {
      entry = getAccountByName(grantee);
    }
    return entry == null ? grantee : entry.getId();
  }

  private Set<ACE> aces(Entry target)
  {
    Set<ACE> aces = new LinkedHashSet<ACE>();
    for (String value : target.getMultiAttr(A_zimbraACE))
    {
      ACE ace = ACE.parse(value);
      if (ace != null)
      {
        ace.setTarget(target);
        ace.setGranteeName(granteeName(ace.granteeType(), ace.granteeId()));
        aces.add(ace);
      }
    }
    return aces;
  }

  /*
   * The name of the account, group or domain the grantee id names; null where it names none.
   */
  private String granteeName(String granteeType, String granteeId)
  {
    Entry grantee;
    if (GranteeType.GT_GROUP.getCode().equals(granteeType))
    {
      grantee = getGroupById(granteeId);
    }
    else if ("dom".equals(granteeType))
    {
      grantee = getDomainById(granteeId);
    }
    else
    {
      grantee = getAccountById(granteeId);
    }
    return grantee == null ? null : grantee.getName();
  }

  @Override
  public void grantRight(String targetType, Targetby targetBy, String target, String granteeType, GrantedBy grantedBy,
                         String grantee, String right)
  {
    Entry entry = target(targetType, targetBy, target);
    String ace = granteeId(granteeType, grantedBy, grantee) + " " + granteeType + " " + right;
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("+" + A_zimbraACE, ace);
    entry.modify(attrs);
  }

  @Override
  public void revokeRight(String targetType, Targetby targetBy, String target, String granteeType, GrantedBy grantedBy,
                          String grantee, String right, ACE.RightModifier modifier)
  {
    Entry entry = target(targetType, targetBy, target);
    ACE revoked = new ACE(granteeId(granteeType, grantedBy, grantee), granteeType, right, modifier);
    removeACE(entry, revoked);
  }

  private static void removeACE(Entry entry, ACE revoked)
  {
    List<String> values = new ArrayList<String>();
    for (String value : entry.getMultiAttr(A_zimbraACE))
    {
      if (revoked.equals(ACE.parse(value)))
      {
        values.add(value);
      }
    }
    Map<String, Object> attrs = new HashMap<String, Object>();
    attrs.put("-" + A_zimbraACE, values);
    entry.modify(attrs);
  }

  /*
   * Removes the grant of the right to the grantee from the entry of that name, whatever its kind.
   */
  @Override
  public void removeGranteeId(String target, String granteeId, String granteeType, String right)
  {
    List<Entry> entries = new ArrayList<Entry>();
    entries.add(getAccountByName(target));
    entries.add(getGroupByName(target));
    entries.add(getDomainByName(target));
    entries.add(getCosByName(target));
    entries.add(getServerByName(target));
    for (Entry entry : entries)
    {
      if (entry != null)
      {
        ACE revoked = ACE.parse(granteeId + " " + granteeType + " " + right);
        removeACE(entry, revoked);
      }
    }
  }

  @Override
  public Grants getGrants(TargetType targetType, Targetby targetBy, String target, boolean granteeIncludeGroupsGranteeBelongs)
  {
    return new Grants(aces(target(targetType.getCode(), targetBy, target)));
  }

  /*
   * The grants on the target to one grantee and, with granteeIncludeGroupsGranteeBelongs, to the
   * groups it belongs to; all of them where no grantee is given.
   */
  @Override
  public Grants getGrants(String targetType, Targetby targetBy, String target, String granteeType, GrantedBy grantedBy,
                          String grantee, boolean granteeIncludeGroupsGranteeBelongs)
  {
    Set<ACE> all = aces(target(targetType, targetBy, target));
    if (grantee == null)
    {
      return new Grants(all);
    }
    Set<String> granteeIds = new LinkedHashSet<String>();
    granteeIds.add(granteeId(granteeType, grantedBy, grantee));
    Account account = getAccountById(granteeIds.iterator().next());
    if (granteeIncludeGroupsGranteeBelongs && account != null)
    {
      granteeIds.addAll(account.getDistributionLists());
    }
    Set<ACE> aces = new LinkedHashSet<ACE>();
    for (ACE ace : all)
    {
      if (granteeIds.contains(ace.granteeId()))
      {
        aces.add(ace);
      }
    }
    return new Grants(aces);
  }
}
