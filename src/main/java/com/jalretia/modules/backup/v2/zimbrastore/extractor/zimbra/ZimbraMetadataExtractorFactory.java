/*
 * Creates the metadata extractors used by the backup, with one factory method per source: a live
 * account, a live item with its revisions, or database item records with an account id. The
 * factory holds the services injected at construction and hands them to each account extractor it
 * makes. The item and database extractors receive only the arguments passed to the call.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor.zimbra;

import com.jalretia.lib.license.LicenseManager;
import com.jalretia.modules.auth.entities.OtpTableRecord;
import com.jalretia.modules.auth.repository.CredentialsDumper;
import com.jalretia.modules.auth.repository.OtpRepository;
import com.jalretia.modules.backup.ChatBackupHelper;
import com.jalretia.modules.config.ConfigDumper;

import java.util.List;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.FullItemInfo;
import org.openzal.zal.Item;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ZimbraMetadataExtractorFactory
{
  private final MailboxManager           mMailboxManager;
  private final ChatBackupHelper         mChatBackupHelper;
  private final LicenseManager mLicenseManager;
  private final OtpRepository otpRepository;
  private final ConfigDumper configDumper;
  private final Clock mClock;
  private final OtpTableRecord.Encoder mOtpTableRecordEncoder;
  private final CredentialsDumper mCredentialsDumper;

  /**
   * Used by injection; it fixes the clock to the system clock, so only the second constructor
   * accepts a different clock.
   */
  @Inject
  public ZimbraMetadataExtractorFactory(
    MailboxManager mailboxManager,
    ChatBackupHelper chatBackupHelper,
    LicenseManager licenseManager,
    OtpRepository otpRepository,
    CredentialsDumper credentialsDumper,
    OtpTableRecord.Encoder otpTableRecordEncoder,
    ConfigDumper configDumper)
  {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    this.otpRepository = otpRepository;
    this.configDumper = configDumper;
    mClock = ActualClock.sInstance;
    mOtpTableRecordEncoder = otpTableRecordEncoder;
    mCredentialsDumper = credentialsDumper;
  }

  /**
   * Takes the clock explicitly, letting a caller control the clock handed to each account
   * extractor.
   */
  public ZimbraMetadataExtractorFactory(
    MailboxManager mailboxManager,
    ChatBackupHelper chatBackupHelper,
    LicenseManager licenseManager,
    OtpRepository otpRepository,
    Clock clock,
    CredentialsDumper credentialsDumper,
    OtpTableRecord.Encoder otpTableRecordEncoder,
    ConfigDumper configDumper)
  {
    mMailboxManager = mailboxManager;
    mChatBackupHelper = chatBackupHelper;
    mLicenseManager = licenseManager;
    this.otpRepository = otpRepository;
    mClock = clock;
    mCredentialsDumper = credentialsDumper;
    mOtpTableRecordEncoder = otpTableRecordEncoder;
    this.configDumper = configDumper;
  }

  /**
   * Each call returns a new extractor for the given account, sharing this factory's services and
   * clock.
   */
  public ZimbraAccountMetadataExtractor makeMetadataExtractor(Account selectedAccount)
  {
    return new ZimbraAccountMetadataExtractor(
      mMailboxManager,
      mChatBackupHelper,
      mLicenseManager,
      selectedAccount,
      otpRepository,
      mClock,
      mCredentialsDumper,
      mOtpTableRecordEncoder,
      configDumper
    );
  }

  /**
   * The item extractor is given only the item and its revision list and gets none of the injected
   * services.
   */
  public ZimbraItemMetadataExtractor makeMetadataExtractor(final Item item, final List<Item> revisions)
  {
    return new ZimbraItemMetadataExtractor(item, revisions);
  }

  /**
   * The raw item info, its revision infos and the account id are passed through unchanged.
   */
  public ZimbraItemDbMetadataExtractor makeMetadataExtractor(FullItemInfo metadataFullItemInfo,
    List<FullItemInfo> revisionItems, ZimbraId accountId)
  {
    return new ZimbraItemDbMetadataExtractor(
      metadataFullItemInfo,
      revisionItems,
      accountId
    );
  }
}
