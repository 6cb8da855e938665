/*
 * Serves as the per-account callback of a provisioning walk. For each account it opens a log
 * context naming the account, builds the account's metadata through the extractor aggregator, and
 * passes it to the wrapped visitor unless the filter rejects it. Any exception goes to the
 * receiver, so one failing account does not stop the walk, and the log context is closed in every
 * case.
 */
package com.jalretia.modules.backup.v2.zimbrastore;

import com.tordara.jalretia.lib.log.CurrentZeLogContext;
import com.jalretia.modules.backup.v2.Metadata;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.ReadInfo;
import com.jalretia.modules.backup.v2.StubContentAccessorFactory;
import com.jalretia.modules.backup.v2.zimbrastore.extractor.BackupExtractorAggregator;
import com.jalretia.utils.ExceptionReceiver;

import org.openzal.zal.Account;
import org.openzal.zal.SimpleVisitor;
import org.openzal.zal.lib.Filter;

/**
 * Turns each local account the provisioning visits into its live metadata and hands the metadata
 * the filter keeps to the wrapped visitor; failures go to the receiver.
 */
public class AllAccountsMetadataVisitor implements SimpleVisitor<Account>
{
  private final MetadataVisitor           mVisitor;
  private final ExceptionReceiver         mExceptionReceiver;
  private final BackupExtractorAggregator mBackupExtractor;
  private final ReadInfo                  mReadInfo;
  private final Filter<Metadata>          mFilter;

  public AllAccountsMetadataVisitor(
    MetadataVisitor visitor,
    ExceptionReceiver exceptionReceiver,
    BackupExtractorAggregator backupExtractor,
    ReadInfo readInfo,
    Filter<Metadata> filter
  )
  {
    mVisitor = visitor;
    mExceptionReceiver = exceptionReceiver;
    mBackupExtractor = backupExtractor;
    mReadInfo = readInfo;
    mFilter = filter;
  }

  @Override
  public void visit(Account account)
  {
    // The context is begun and frozen before any work, so log lines from the extractor and the
    // wrapped visitor carry the account.
    CurrentZeLogContext.begin().setAccount(account).freeze();
    try
    {
      Metadata metadata = mBackupExtractor.getAccountMetadata(account, mExceptionReceiver);
      // filterOut returning true drops the metadata, so the wrapped visitor sees only what passes.
      if (!mFilter.filterOut(metadata))
      {
        // The stub content accessor factory is passed instead of one that reads the mail store.
        mVisitor.visit(metadata, StubContentAccessorFactory.sStubContentAccessorFactory, mReadInfo);
      }
    }
    catch (Exception e)
    {
      mExceptionReceiver.continueAfterException(e);
    }
    finally
    {
      // Ending the context in finally keeps a failed account's context from carrying into the next
      // visit.
      CurrentZeLogContext.end();
    }
  }
}
