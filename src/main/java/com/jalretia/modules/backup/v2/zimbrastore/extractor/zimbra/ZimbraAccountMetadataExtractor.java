/*
 * Gathers one account's backup metadata into a single container: provisioning attributes,
 * identities, signatures, data sources, group memberships, mailbox-level config, stored
 * credentials, OTP records, object config, a start timestamp and, unless the license is a
 * MigLicense, chat data. getMetadata resolves the account's mailbox once, fills a fresh
 * MetadataStateImpl through addInfoToState, and wraps that single state in a MetadataImpl keyed by
 * the account id. Its sequence map records the mailbox's last change id under the Zimbra sequence
 * type. The two constructors set the same collaborators and differ only in where the clock comes
 * from.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor.zimbra;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.ContainerListContainer;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.license.LicenseManager;
import com.jalretia.lib.license.licenses.MigLicense;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.ConfigType;
import com.jalretia.lib.provisioning.ObjectId;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.repository.CredentialsDumper;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.backup.v2.BackupAccountItemId;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataExtractor;
import com.jalretia.modules.backup.v2.MetadataImpl;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataStateImpl;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractor;
import com.jalretia.modules.config.ConfigDumper;
import com.jalretia.modules.core.config.AccountConfig;
import com.jalretia.utils.ExceptionReceiver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.openzal.zal.Account;
import org.openzal.zal.DataSource;
import org.openzal.zal.DistributionList;
import org.openzal.zal.Identity;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ProvisioningImp;
import org.openzal.zal.Signature;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraAccountMetadataExtractor implements MetadataExtractor {
  private final MailboxManager          mMailboxManager;
  private final ChatBackupHelper        mChatBackupHelper;
  private final LicenseManager          mLicenseManager;
  private final Account                 mAccount;
  private final OtpRepository           otpRepository;
  private final CredentialsDumper       mCredentialsDumper;
  /**
   * Supplies the value stored as start_date when a state is assembled.
   */
  private final Clock                   mClock;
  /**
   * Turns each OTP table record into a container for the otp list.
   */
  private final OtpTableRecord.Encoder  mOtpTableRecordEncoder;
  private final ConfigDumper                    configDumper;

  /**
   * Uses the shared ActualClock, so start_date is the real current time.
   */
  public ZimbraAccountMetadataExtractor(
      final MailboxManager mailboxManager,
      final ChatBackupHelper chatBackupHelper,
      final LicenseManager licenseManager,
      final Account account,
      final OtpRepository otpRepository,
      final CredentialsDumper mCredentialsDumper,
      final OtpTableRecord.Encoder otpTableRecordEncoder,
      ConfigDumper configDumper) {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    mAccount = account;
    this.otpRepository = otpRepository;
    this.mCredentialsDumper = mCredentialsDumper;
    mOtpTableRecordEncoder = otpTableRecordEncoder;
    this.configDumper = configDumper;
    mClock = ActualClock.sInstance;
  }

  /**
   * Same wiring as the other constructor, but the caller provides the clock that stamps
   * start_date.
   */
  public ZimbraAccountMetadataExtractor(
      final MailboxManager mailboxManager,
      final ChatBackupHelper chatBackupHelper,
      final LicenseManager licenseManager,
      final Account account,
      final OtpRepository otpRepository,
      final Clock clock,
      final CredentialsDumper credentialsDumper,
      final OtpTableRecord.Encoder otpTableRecordEncoder,
      ConfigDumper configDumper) {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    mAccount = account;
    this.otpRepository = otpRepository;
    mClock = clock;
    mCredentialsDumper = credentialsDumper;
    mOtpTableRecordEncoder = otpTableRecordEncoder;
    this.configDumper = configDumper;
  }

  private Container dumpAccountMetadata() throws ZimbraException {
    // Copies the attributes into a new map, so the puts and removals below change only this copy
    // and never the account's own attribute map.
    final Map<String, Object> attrMap = new HashMap<String, Object>(mAccount.getAttrs(false));
    // When the COS id is not among the returned attributes, the id of the COS from getCOS() is
    // stored, so the dump always names a COS.
    if (!attrMap.containsKey("zimbraCOSId")) {
      attrMap.put("zimbraCOSId", mAccount.getCOS().getId());
    }

    if (attrMap.containsKey("zimbraZimletUserProperties")) {
      final Object zimletPropertiesObj = attrMap.get("zimbraZimletUserProperties");
      String[] zimletProperties = null;
      // A single string becomes a one-element array. A multi-valued array is sorted in place, so
      // the same set of values always dumps in the same order. Any other type is logged, and the
      // key is then stored with a null value.
      if (zimletPropertiesObj instanceof String) {
        zimletProperties = new String[1];
        zimletProperties[0] = (String) zimletPropertiesObj;
      } else if (zimletPropertiesObj instanceof String[]) {
        zimletProperties = (String[]) zimletPropertiesObj;
        Arrays.sort(zimletProperties);
      } else {
        ZELog.backup.warn(
            "Unsupported zimbraZimletUserProperties value : " + zimletPropertiesObj.toString());
      }
      attrMap.put("zimbraZimletUserProperties", zimletProperties);
    }

    // Drops the last-logon timestamp, cn and auth tokens, so these three attributes never appear
    // in the dumped attrs.
    attrMap.remove(ProvisioningImp.A_zimbraLastLogonTimestamp);
    attrMap.remove(ProvisioningImp.A_cn);
    attrMap.remove(ProvisioningImp.A_zimbraAuthTokens);

    return ZEUtils.buildContainer(attrMap);
  }

  /**
   * Builds one container per identity from its attributes, in the order the account returns them.
   * An account with none yields an empty list.
   */
  private ContainerListContainer dumpAccountIdentities() throws ZimbraException {
    final ArrayList<Container> list = new ArrayList<Container>();
    for (Identity identity : mAccount.getAllIdentities()) {
      final Map<String, Object> attrMap = identity.getAttrs(false);
      list.add(ZEUtils.buildContainer(attrMap));
    }
    return new ContainerListContainer(list);
  }

  /**
   * Same pattern as identities: one container per signature, built from its attributes.
   */
  private ContainerListContainer dumpAccountSignatures() throws ZimbraException {
    final ArrayList<Container> list = new ArrayList<Container>();
    for (Signature signature : mAccount.getAllSignatures()) {
      final Map<String, Object> attrMap = signature.getAttrs(false);
      list.add(ZEUtils.buildContainer(attrMap));
    }
    return new ContainerListContainer(list);
  }

  /**
   * Same pattern again: one container per data source.
   */
  private ContainerListContainer dumpAccountDatasources() throws ZimbraException {
    final ArrayList<Container> list = new ArrayList<Container>();
    for (DataSource datasource : mAccount.getAllDataSources()) {
      final Map<String, Object> attrMap = datasource.getAttrs(false);
      list.add(ZEUtils.buildContainer(attrMap));
    }
    return new ContainerListContainer(list);
  }

  private Container dumpAccountConfig(final Mailbox mbox) {
    final AccountConfig accountConfig = new AccountConfig(mbox);
    return accountConfig.dumpAttrs();
  }

  /**
   * Never throws, because any Throwable is caught and logged. When chat is unavailable or the dump
   * fails, the result is the fallback container with an empty relationships list, so a chat key is
   * still written.
   */
  private Container dumpAccountChat(final ChatBackupHelper chatBackupHelper) {
    // Fallback with no relationships, used when chat is unavailable or fails
    final ContainerListContainer list = new ContainerListContainer(Collections.emptyList());
    final Container container = new ContainerImpl();
    container.putListContainer("relationships", list);
    try {
      if (!chatBackupHelper.isChatAvailable()) {
        return container;
      }
      return chatBackupHelper.dumpToContainer(mAccount, false);
    } catch (Throwable ex) {
      ZELog.backup.warn("Error in backing up account's chat: " + ex.getMessage());
      return container;
    }
  }

  /**
   * Adds one entry for each pairing of a distribution list with one of the account's addresses
   * found in that list's full member set. For example, an account a@x with alias b@x in a list L
   * that contains both gives two entries, each with groupName L. A list containing neither address
   * adds nothing.
   */
  private ContainerListContainer dumpAccountGroups() throws ZimbraException {
    final List<DistributionList> dlistList = mAccount.getDistributionLists(true, null);
    final ArrayList<Container> array = new ArrayList<Container>();

    for (DistributionList distributionList : dlistList) {
      final Set<String> members = distributionList.getAllMembersSet();
      for (String alias : mAccount.getMailAlias()) {
        if (members.contains(alias)) {
          final Container obj = new ContainerImpl();
          obj.putString("address", alias);
          obj.putString("groupName", distributionList.getName());
          array.add(obj);
        }
      }

      if (members.contains(mAccount.getName())) {
        final Container obj = new ContainerImpl();
        obj.putString("address", mAccount.getName());
        obj.putString("groupName", distributionList.getName());
        array.add(obj);
      }
    }

    return new ContainerListContainer(array);
  }

  /**
   * Try rethrows any failure from the dumper as a SQLException. peek then removes user_id from
   * each row container itself before the rows are collected.
   */
  @VisibleForTesting
  public ContainerListContainer dumpCredentials() throws SQLException {
    List<Container> cs = Try
        .of(() -> mCredentialsDumper.dumpUserCredentials(mAccount.getId()))
        .getOrThrow(SQLException::new);
    return new ContainerListContainer(cs
        .stream()
        .peek(credentialRow -> credentialRow.remove("user_id"))
        .collect(Collectors.toList())
    );
  }

  @VisibleForTesting
  public ContainerListContainer dumpOtp() throws SQLException {
    return new ContainerListContainer(
        ZEUtils
            .toStream(otpRepository.getOtpByUserId(mAccount.getId()))
            .map(mOtpTableRecordEncoder::encode)
            .peek(otpRow -> otpRow.remove("user_id"))
            .collect(Collectors.toList())
    );
  }

  /**
   * Public entry point that starts from an empty state and looks up the account's mailbox on every
   * call.
   */
  public MetadataState addInfoToState(final ExceptionReceiver exceptionReceiver)
      throws ZimbraException, SQLException {
   return addInfoToState(new MetadataStateImpl(new ContainerImpl()),
                  exceptionReceiver,
                                mMailboxManager.getMailboxByAccount(mAccount));
  }

  private MetadataState addInfoToState(
      MetadataState state, ExceptionReceiver exceptionReceiver, Mailbox mbox)
      throws ZimbraException, SQLException {
    // Entries are written straight into the state's own container, and the filled container is
    // then passed to update.
    final Container metadataContainer = state.getContainer();

    // Every section except chat is computed before anything is written. A ZimbraException or
    // SQLException from any of them propagates before the container gets any entries.
    final Container accountMetadata = dumpAccountMetadata();
    final ContainerListContainer identities = dumpAccountIdentities();
    final ContainerListContainer signatures = dumpAccountSignatures();
    final ContainerListContainer datasources = dumpAccountDatasources();
    final ContainerListContainer groups = dumpAccountGroups();
    final Container accountConfig = dumpAccountConfig(mbox);
    final ContainerListContainer credentials = dumpCredentials();
    final ContainerListContainer otp = dumpOtp();
    final Container config = dumpConfig();

    // With a MigLicense no chat key is written at all. Any other license gets a chat entry, which
    // may be the empty fallback.
    if (!(mLicenseManager.getLicense() instanceof MigLicense)) {
      final Container chat = dumpAccountChat(mChatBackupHelper);
      metadataContainer.putContainer("chat", chat);
    }

    // mid ties the metadata to the mailbox id of the mailbox passed in, which may differ from the
    // account id.
    metadataContainer.putLong("mid", mbox.getId());
    metadataContainer.putContainer("attrs", accountMetadata);
    metadataContainer.putListContainer("identities", identities);
    metadataContainer.putListContainer("signatures", signatures);
    metadataContainer.putListContainer("datasources", datasources);
    metadataContainer.putListContainer("groups", groups);
    metadataContainer.putContainer("accountConfig", accountConfig);
    metadataContainer.putListContainer("credentials", credentials);
    metadataContainer.putListContainer("otp", otp);
    metadataContainer.putContainer("config", config);

    // The timestamp is taken after all sections are dumped, so it marks the end of collection
    // rather than its start.
    metadataContainer.putLong("start_date", mClock.now());
    return state.update(metadataContainer);
  }

  /**
   * A null result from the config dumper is replaced with an empty container, so the config key is
   * always written and never null.
   */
  private Container dumpConfig() {
    return Optional
        .ofNullable(
            configDumper.getConfigAsContainer(
                new ObjectId(ConfigType.account, mAccount.getId())
            )
        ).orElseGet(ContainerImpl::new);
  }

  @Override
  public Metadata getMetadata(ExceptionReceiver exceptionReceiver) throws ZimbraException, SQLException {
    // The mailbox is resolved once and reused both to build the state and to read the last change
    // id.
    final Mailbox mbox = mMailboxManager.getMailboxByAccount(mAccount);

    final MetadataState metadataState = addInfoToState(new MetadataStateImpl(new ContainerImpl()),
                                                       exceptionReceiver,
                                                        mbox);

    // The metadata holds exactly one state, identified by the account id.
    final Metadata metadata = new MetadataImpl(
        new BackupAccountItemId(mAccount.getId()),
        Collections.singletonList(metadataState)
    );

    // The sequence map has a single entry: the Zimbra sequence type mapped to the mailbox's last
    // change id as a decimal string. For example, a last change id of 1234 is stored as "1234".
    metadata.setSequenceMap(
      Collections.singletonMap(
          BackupExtractor.SequenceType.Zimbra,
        String.valueOf(mbox.getLastChangeID())
      )
    );

    return metadata;
  }
}
