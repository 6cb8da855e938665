/*
 * Declares what each backup source provides for an account: item and account states, content
 * access, item visits, sequences and the listing of deleted items. BackupExtractorAggregator calls
 * every implementation for account-wide work and calls the one chosen by item id for a single
 * item.
 */
package com.jalretia.modules.backup.v2.zimbrastore.extractor;

import com.jalretia.lib.Container;
import com.jalretia.modules.backup.v2.BackupItemId;
import com.jalretia.modules.backup.v2.ContentAccessorFactory;
import com.jalretia.modules.backup.v2.MetadataState;
import com.jalretia.modules.backup.v2.MetadataVisitor;
import com.jalretia.modules.backup.v2.SequenceMap;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;

/**
 * Reads the live data of one source of an account (the mailbox, ...) as backup metadata.
 */
public interface BackupExtractor
{
  /**
   * The sources an account's change sequences are kept for.
   */
  enum SequenceType
  {
    /**
     * The drive extractor stores and reads its sequence under Drive.
     */
    Zimbra,
    Drive
  }

  MetadataState createItemState(Account account, BackupItemId itemId, ExceptionReceiver exceptionReceiver);

  ContentAccessorFactory contentAccessorFor(Account account, BackupItemId itemId, ExceptionReceiver exceptionReceiver);

  MetadataState createAccountState(Account account, ExceptionReceiver exceptionReceiver) throws Exception;

  Container createGlobalContainer(List<String> domains, List<String> cosIdList, ExceptionReceiver exceptionReceiver);

  /**
   * The aggregator passes the same inDumpster flag to every extractor, and the drive one visits
   * nothing when it is true.
   */
  void visitAllItems(Account account, MetadataVisitor metadataVisitor, ExceptionReceiver exceptionReceiver, boolean inDumpster);

  void visitAllItemsSince(Account account, SequenceMap sequence, MetadataVisitor metadataVisitor, ExceptionReceiver exceptionReceiver);

  /**
   * The aggregator merges the maps of all extractors with putAll, so a later extractor's entry
   * replaces an earlier one under the same key.
   */
  Map<SequenceType, String> getSequenceMap(Account account, ExceptionReceiver exceptionReceiver);

  Iterator<BackupItemId> iterateDeletedSince(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver);

  boolean canIterateDeletedItems(Account account, SequenceMap sequence, ExceptionReceiver exceptionReceiver);
}
